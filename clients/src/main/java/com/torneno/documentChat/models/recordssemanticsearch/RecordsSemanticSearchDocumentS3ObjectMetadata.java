/*
 * Holds a record type uuid, a record identifier and a record field uuid, set once by the
 * constructor and read through getters. As an S3ObjectMetadata it is passed to getPresignedUrls,
 * and parseMetadataFromS3Path yields it for a path that carries a field uuid as well.
 */
package com.torneno.documentChat.models.recordssemanticsearch;

import com.torneno.documentChat.models.S3ObjectMetadata;

public class RecordsSemanticSearchDocumentS3ObjectMetadata extends S3ObjectMetadata {
    private final String recordTypeUuid;
    private final String recordIdentifier;
    private final String recordFieldUuid;

    public RecordsSemanticSearchDocumentS3ObjectMetadata(String recordTypeUuid, String recordIdentifier, String recordFieldUuid) {
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifier = recordIdentifier;
        this.recordFieldUuid = recordFieldUuid;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getRecordIdentifier() {
        return recordIdentifier;
    }

    public String getRecordFieldUuid() {
        return recordFieldUuid;
    }
}
