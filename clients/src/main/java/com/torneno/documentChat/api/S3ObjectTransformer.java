/*
 * Declares how a list of S3 object metadata becomes object paths, object ids, and the paths a
 * delete must remove.
 */
package com.torneno.documentChat.api;

import com.torneno.documentChat.models.S3ObjectMetadata;

import java.util.List;

public interface S3ObjectTransformer {
    List<String> getObjectPathsFromS3Objects (List<? extends S3ObjectMetadata> s3Objects);

    List<String> getObjectIdsFromS3Objects (List<? extends S3ObjectMetadata> s3Objects);

    List<String> getObjectPathsForDeleteFromS3Objects (List<? extends S3ObjectMetadata> s3Objects);
}
