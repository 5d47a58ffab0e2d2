// Stand-in for the platform's error for deleting a folder that holds content without deleting its children.
package com.torneno.suiteapi.content.exceptions;

public class HasChildrenException extends Exception {
    public HasChildrenException(String message) {
        super(message);
    }
}
