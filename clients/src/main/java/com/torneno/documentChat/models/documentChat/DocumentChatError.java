/*
 * Immutable holder for one error message string, wrapped by DocumentChatResponseError.
 */
package com.torneno.documentChat.models.documentChat;

public class DocumentChatError {
    private final String message;

    public DocumentChatError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
