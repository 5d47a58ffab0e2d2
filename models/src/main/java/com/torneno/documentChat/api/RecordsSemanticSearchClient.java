/*
 * Declares the calls a records search backend offers to callers. The calls cover creating a
 * datasource, querying with metadata filters, and handing out presigned URLs. They also cover
 * reading statuses, deleting, listing in pages, storing document hashes and sync ids, and reading
 * index status. Every call except the accessibility check returns the shared response marker.
 * Callers must therefore test for a success type or the error response before reading any field.
 */
package com.torneno.documentChat.api;

import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;

import java.util.List;

public interface RecordsSemanticSearchClient {
    public KnowledgeBaseFeatureResponse createDatasource();
    public KnowledgeBaseFeatureResponse retrieve(String query, List<MetadataFilter> metadataFilters, int numResults, double minConfidenceScore, boolean returnText);
    public KnowledgeBaseFeatureResponse getPresignedUrls(List<? extends S3ObjectMetadata> documentMetadatas);
    public KnowledgeBaseFeatureResponse getRecordStatuses(List<? extends S3ObjectMetadata> documentMetadatas);
    public KnowledgeBaseFeatureResponse deleteRecords(List<? extends S3ObjectMetadata> documentMetadatas);
    public KnowledgeBaseFeatureResponse getDocumentsList(Integer maxKeys, String s3FilterPath, String paginationToken);
    public KnowledgeBaseFeatureResponse getDocumentHashes(List<String> documentS3Paths);
    public KnowledgeBaseFeatureResponse putDocumentHashes(List<DocumentValue> documentValues);
    public KnowledgeBaseFeatureResponse putSyncIds(List<DocumentValue> documentValues);
    public KnowledgeBaseFeatureResponse getIndexStatus(Long syncId);
    public boolean isAiSkillAccessible();
}
