/*
 * Request holding S3 sub-path strings, compared by list contents.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class PresignedUrlRequest {
    private List<String> s3SubPaths;

    public PresignedUrlRequest(List<String> s3SubPaths) {
        this.s3SubPaths = s3SubPaths;
    }

    public List<String> getS3SubPaths() {
        return s3SubPaths;
    }

    /**
     * Matches on the same list reference or on equal lists, so two requests holding null are
     * equal, while null here against a non-null list throws.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof PresignedUrlRequest &&
                (this.s3SubPaths == ((PresignedUrlRequest) other).getS3SubPaths() ||
                        this.s3SubPaths.equals(((PresignedUrlRequest) other).getS3SubPaths()));
    }
}
