/*
 * Success response carrying only a KnowledgeSetStatus value, such as CREATING or ACTIVE, for one
 * knowledge set.
 */
package com.torneno.documentChat.models.documentChat;

public class GetKnowledgeSetSuccessResponse implements DocumentChatResponse {
    private final KnowledgeSetStatus knowledgeSetStatus;

    public GetKnowledgeSetSuccessResponse(KnowledgeSetStatus knowledgeSetStatus) {
        this.knowledgeSetStatus = knowledgeSetStatus;
    }

    public KnowledgeSetStatus getKnowledgeSetStatus() {
        return knowledgeSetStatus;
    }
}
