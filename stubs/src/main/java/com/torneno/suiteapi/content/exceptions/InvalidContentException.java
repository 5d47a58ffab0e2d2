// Stand-in for the platform's error for content that does not exist.
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {
    public InvalidContentException(String message) {
        super(message);
    }
}
