// Stand-in for the platform's error for an operation the user may not perform.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
    public PrivilegeException(String message) {
        super(message);
    }
}
