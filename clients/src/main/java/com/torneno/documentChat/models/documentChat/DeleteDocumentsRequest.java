/*
 * Request holding a list of document ID strings to delete; the constructor stores the list
 * reference and the getter returns that same reference.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;

public class DeleteDocumentsRequest {
    private final List<String> documentIds;


    public DeleteDocumentsRequest(List<String> documentIds) {
        this.documentIds = documentIds;
    }

    public List<String> getDocumentIds() {
        return documentIds;
    }
}
