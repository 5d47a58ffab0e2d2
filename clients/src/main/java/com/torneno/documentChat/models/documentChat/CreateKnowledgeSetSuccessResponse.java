/*
 * Immutable DocumentChatResponse holding a single knowledge set UUID string, set once in the
 * constructor and exposed by one getter.
 */
package com.torneno.documentChat.models.documentChat;

public class CreateKnowledgeSetSuccessResponse implements DocumentChatResponse {
    private final String knowledgeSetUuid;

    public CreateKnowledgeSetSuccessResponse(String knowledgeSetUuid) {
        this.knowledgeSetUuid = knowledgeSetUuid;
    }

    public String getKnowledgeSetUuid() {
        return knowledgeSetUuid;
    }
}
