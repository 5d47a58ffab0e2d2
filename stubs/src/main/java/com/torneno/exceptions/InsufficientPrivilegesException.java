// Stand-in for the platform's error for a user without the privileges an operation needs.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class InsufficientPrivilegesException extends Exception {
    public InsufficientPrivilegesException() {
        super("Insufficient privileges");
    }

    public InsufficientPrivilegesException(String username, Object uuid, ErrorCode errorCode, Object[] args) {
        super(String.format("%s: user %s has insufficient privileges for %s", errorCode, username, uuid));
    }
}
