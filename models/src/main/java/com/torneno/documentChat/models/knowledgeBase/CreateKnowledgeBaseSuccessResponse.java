/*
 * Success response for creating a datasource, holding only an identifier string.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class CreateKnowledgeBaseSuccessResponse implements KnowledgeBaseFeatureResponse{
    private final String knowledgeBaseUuid;

    public CreateKnowledgeBaseSuccessResponse(String knowledgeBaseUuid) {
        this.knowledgeBaseUuid = knowledgeBaseUuid;
    }

    /**
     * Returns the identifier passed to the constructor.
     */
    public String getKnowledgeSetUuid() {
        return knowledgeBaseUuid;
    }
}
