/*
 * Immutable success response holding a knowledge set ID, a list of PresignedUrl entries and a map
 * of string headers, all stored as given.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;
import java.util.Map;

public class PresignedUrlSuccessResponse implements DocumentChatResponse {
    private final String knowledgeSetId;
    private final List<PresignedUrl> presignedUrls;
    /**
     * Maps header names to values; the getter returns the same map passed to the constructor.
     */
    private final Map<String, String> headers;

    public PresignedUrlSuccessResponse(String knowledgeSetId, List<PresignedUrl> presignedUrls, Map<String, String> headers) {
        this.knowledgeSetId = knowledgeSetId;
        this.presignedUrls = presignedUrls;
        this.headers = headers;
    }


    public String getKnowledgeSetId() {
        return knowledgeSetId;
    }


    public List<PresignedUrl> getPresignedUrls() {
        return presignedUrls;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
