// Stand-in for the platform's error codes.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
    DOCUMENT_CHAT_INSUFFICIENT_PRIVILEGES,
    PERSISTED_NOT_FOUND
}
