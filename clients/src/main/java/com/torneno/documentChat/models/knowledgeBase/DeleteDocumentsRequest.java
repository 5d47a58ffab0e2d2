/*
 * Request listing document ID strings to delete, compared by list contents.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class DeleteDocumentsRequest {
    private final List<String> documentIds;

    public DeleteDocumentsRequest(List<String> documentIds) {
        this.documentIds = documentIds;
    }

    public List<String> getDocumentIds() {
        return documentIds;
    }

    /**
     * Equal when both hold the same list reference or equal lists; a null list here against a
     * non-null list throws NullPointerException.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DeleteDocumentsRequest &&
                (this.documentIds == ((DeleteDocumentsRequest) other).getDocumentIds() ||
                        this.documentIds.equals(((DeleteDocumentsRequest) other).getDocumentIds()));
    }
}
