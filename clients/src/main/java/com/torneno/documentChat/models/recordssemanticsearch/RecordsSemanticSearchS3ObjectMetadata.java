/*
 * Holds the record type uuid and record identifier of one record, set once in the constructor.
 * Unlike the document variant it has no field uuid, and parseMetadataFromS3Path yields it for a
 * record's path.
 */
package com.torneno.documentChat.models.recordssemanticsearch;

import com.torneno.documentChat.models.S3ObjectMetadata;

public class RecordsSemanticSearchS3ObjectMetadata extends S3ObjectMetadata {
    private final String recordTypeUuid;
    private final String recordIdentifier;

    public RecordsSemanticSearchS3ObjectMetadata(String recordTypeUuid, String recordIdentifier) {
        this.recordTypeUuid = recordTypeUuid;
        this.recordIdentifier = recordIdentifier;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getRecordIdentifier() {
        return recordIdentifier;
    }
}
