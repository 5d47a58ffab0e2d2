/*
 * Holds the delete outcome for one document: its id, whether it was removed, and a status text.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class DocumentDeleteStatus {
    private final String documentUuid;
    /**
     * Read by DeleteDocumentsSuccessResponse.isSuccess to decide the overall result.
     */
    private final boolean deleted;
    private final String status;
    public DocumentDeleteStatus(String documentUuid, boolean deleted, String status) {
        this.documentUuid = documentUuid;
        this.deleted = deleted;
        this.status = status;
    }

    public String getDocumentUuid() {
        return documentUuid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getStatus() {
        return status;
    }
}
