// Stand-in for the platform's error for a document version that does not exist.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends Exception {
    public InvalidVersionException(String message) {
        super(message);
    }
}
