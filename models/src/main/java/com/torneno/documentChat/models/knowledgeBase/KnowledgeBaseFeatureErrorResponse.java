/*
 * Failure result of a client call. It shares the response marker with the success types, so
 * callers tell them apart by type.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class KnowledgeBaseFeatureErrorResponse implements KnowledgeBaseFeatureResponse{
    private final KnowledgeBaseFeatureError error;
    public KnowledgeBaseFeatureErrorResponse(KnowledgeBaseFeatureError error) {
        this.error = error;
    }

    public KnowledgeBaseFeatureError getError() {
        return error;
    }
}
