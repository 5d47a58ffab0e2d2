// Stand-in for the platform's error for content past the storage limit.
package com.torneno.suiteapi.common.exceptions;

public class StorageLimitException extends Exception {
    public StorageLimitException(String message) {
        super(message);
    }
}
