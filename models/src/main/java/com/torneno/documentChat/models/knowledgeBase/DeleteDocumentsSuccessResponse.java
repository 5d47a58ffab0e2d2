/*
 * Collects the delete outcome of each document and folds them into one overall flag.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class DeleteDocumentsSuccessResponse implements KnowledgeBaseFeatureResponse {
    private final List<DocumentDeleteStatus> documentStatuses;

    public DeleteDocumentsSuccessResponse(List<DocumentDeleteStatus> documentStatuses) {
        this.documentStatuses = documentStatuses;
    }

    public List<DocumentDeleteStatus> getDocumentStatuses() {
        return documentStatuses;
    }

    /**
     * Stops at the first entry not deleted. An empty list yields true, since nothing failed. For
     * example, [deleted, not deleted] returns false.
     */
    public boolean isSuccess() {
        for (DocumentDeleteStatus status: documentStatuses) {
            if (!status.isDeleted()) {
                return false;
            }
        }
        return true;
    }
}
