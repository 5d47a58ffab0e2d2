// Stand-in for the platform's error reading stored document content.
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends Exception {
    public AppianStorageException(String message) {
        super(message);
    }
}
