/*
 * Result of deleting a knowledge set, made of per-document delete statuses, a flag for whether the
 * knowledge base itself was removed, and a message. isSuccess combines the document statuses with
 * that flag.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;

public class DeleteKnowledgeSetSuccessResponse implements DocumentChatResponse {
    private final String knowledgeSetId;
    private final List<DocumentDeleteStatus> documentStatuses;
    private boolean knowledgeBaseDeleted;
    private final String message;


    public DeleteKnowledgeSetSuccessResponse(String knowledgeSetId, List<DocumentDeleteStatus> documentStatuses, boolean knowledgeBaseDeleted, String message) {
        this.knowledgeSetId = knowledgeSetId;
        this.documentStatuses = documentStatuses;
        this.knowledgeBaseDeleted = knowledgeBaseDeleted;
        this.message = message;
    }


    public String getKnowledgeSetId() {
        return knowledgeSetId;
    }


    public List<DocumentDeleteStatus> getDocumentStatuses() {
        return documentStatuses;
    }

    public boolean isKnowledgeBaseDeleted() {
        return knowledgeBaseDeleted;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns false at the first status not deleted; otherwise the knowledge base flag decides, so
     * an empty list with the flag false still gives false.
     */
    public boolean isSuccess() {
        for(DocumentDeleteStatus d: documentStatuses) {
            if(!d.isDeleted()) {
                return false;
            }
        }
        return knowledgeBaseDeleted;
    }
}
