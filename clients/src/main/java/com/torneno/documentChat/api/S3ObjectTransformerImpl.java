/*
 * Maps each metadata object to its UUID string, in input order, and uses that same value as path,
 * id and delete target; the lists come from Stream.toList and cannot be modified.
 */
package com.torneno.documentChat.api;

import com.torneno.documentChat.models.S3ObjectMetadata;

import java.util.List;

public class S3ObjectTransformerImpl implements S3ObjectTransformer {
    @Override
    public List<String> getObjectPathsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
        return s3Objects.stream()
                .map(object -> object.getUuid().toString()).toList();
    }

    @Override
    public List<String> getObjectIdsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
        return s3Objects.stream()
                .map(object -> object.getUuid().toString()).toList();
    }

    @Override
    public List<String> getObjectPathsForDeleteFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
        // Delete targets are exactly the ids, so no separate metadata file paths are added.
        return getObjectIdsFromS3Objects(s3Objects);
    }
}
