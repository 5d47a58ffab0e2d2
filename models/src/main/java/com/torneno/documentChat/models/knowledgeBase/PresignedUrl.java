/*
 * Holds a presigned URL, the S3 sub path it belongs to, and a separate metadata URL.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class PresignedUrl {
    private final String url;
    private final String s3SubPath;
    private final String metadataUrl;

    public PresignedUrl(String url, String s3SubPath, String metadataUrl) {
        this.url = url;
        this.s3SubPath = s3SubPath;
        this.metadataUrl = metadataUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Lets callers match each URL back to the object path it was issued for.
     */
    public String getS3SubPath() {
        return s3SubPath;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }
}
