/*
 * Success response with a list of presigned URLs and a single header map.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;
import java.util.Map;

public class PresignedUrlSuccessResponse implements KnowledgeBaseFeatureResponse{
    private final List<PresignedUrl> presignedUrls;
    /**
     * Stored once on the response rather than on each PresignedUrl, so all URLs in this response
     * share the same headers.
     */
    private final Map<String, String> headers;

    public PresignedUrlSuccessResponse(List<PresignedUrl> presignedUrls, Map<String, String> headers){
        this.presignedUrls = presignedUrls;
        this.headers = headers;
    }
    public List<PresignedUrl> getPresignedUrls(){
        return presignedUrls;
    }
    public Map<String, String> getHeaders(){
        return headers;
    }

}
