/*
 * Error detail holding one message, carried inside KnowledgeBaseFeatureErrorResponse.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class KnowledgeBaseFeatureError {
    private final String message;
    public KnowledgeBaseFeatureError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
