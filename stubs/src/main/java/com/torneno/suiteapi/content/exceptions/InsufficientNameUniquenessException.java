// Stand-in for the platform's error for content whose name is not unique enough.
package com.torneno.suiteapi.content.exceptions;

public class InsufficientNameUniquenessException extends Exception {
    public InsufficientNameUniquenessException(String message) {
        super(message);
    }
}
