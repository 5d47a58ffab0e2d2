// Stand-in for the platform's error for a stored object that does not exist.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(Object id, ErrorCode errorCode) {
        super(String.format("%s: no object with id %s", errorCode, id));
    }
}
