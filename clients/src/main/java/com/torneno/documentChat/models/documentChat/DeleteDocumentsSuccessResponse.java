/*
 * Response for a document deletion that pairs a knowledge set ID with a list of
 * DocumentDeleteStatus entries and reduces those statuses to one overall result.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;

public class DeleteDocumentsSuccessResponse implements DocumentChatResponse {
    private final String knowledgeSetId;
    private final List<DocumentDeleteStatus> documentStatuses;


    public DeleteDocumentsSuccessResponse(String knowledgeSetId, List<DocumentDeleteStatus> documentStatuses) {
        this.knowledgeSetId = knowledgeSetId;
        this.documentStatuses = documentStatuses;
    }


    public String getKnowledgeSetId() {
        return knowledgeSetId;
    }


    public List<DocumentDeleteStatus> getDocumentStatuses() {
        return documentStatuses;
    }

    /**
     * True only when every status reports deleted, so an empty list yields true; a null list or
     * null element throws NullPointerException.
     */
    public boolean isSuccess() {
        for(DocumentDeleteStatus d: documentStatuses) {
            if(!d.isDeleted()) {
                return false;
            }
        }
        return true;
    }
}
