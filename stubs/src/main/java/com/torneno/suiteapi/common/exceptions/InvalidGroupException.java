// Stand-in for the platform's exception for a group that does not exist.
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}
