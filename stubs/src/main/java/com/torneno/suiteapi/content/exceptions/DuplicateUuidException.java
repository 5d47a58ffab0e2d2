// Stand-in for the platform's error for content created with a uuid already in use.
package com.torneno.suiteapi.content.exceptions;

public class DuplicateUuidException extends Exception {
    public DuplicateUuidException(String message) {
        super(message);
    }
}
