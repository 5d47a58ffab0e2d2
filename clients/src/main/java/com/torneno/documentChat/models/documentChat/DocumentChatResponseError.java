/*
 * Failure variant of DocumentChatResponse wrapping a DocumentChatError, letting callers separate
 * errors from success responses by type.
 */
package com.torneno.documentChat.models.documentChat;

public class DocumentChatResponseError implements DocumentChatResponse {
    private final DocumentChatError error;

    public DocumentChatResponseError(DocumentChatError error) {
        this.error = error;
    }


    public DocumentChatError getError() {
        return error;
    }
}
