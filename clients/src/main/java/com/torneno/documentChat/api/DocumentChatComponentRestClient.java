package com.torneno.documentChat.api;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.documentChatComponent.DocumentChatComponentS3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.QuerySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.QueryType;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Client for the knowledge-base operations of the document chat component:
 * <ul>
 *     <li>Create a datasource</li>
 *     <li>Query a knowledge-base</li>
 *     <li>Get pre-signed URLs, document status, and delete documents</li>
 * </ul>
 * Error responses and query latency are recorded as product metrics.
 */
public class DocumentChatComponentRestClient {
    /**
     * Every public operation delegates to this client. This class adds only product-metric
     * recording on top.
     */
    private final KnowledgeBaseRestClient knowledgeBaseRestClient;

    /**
     * The path and ID templates are the same, so an object's ID and its S3 path are the same
     * string. For example, document 12, version 3, created at epoch millisecond 1000 gives
     * "12-3-1000".
     */
    private static final String DOCUMENT_CHAT_COMPONENT_S3_OBJECT_PATH = "%d-%d-%d";
    private static final String DOCUMENT_CHAT_COMPONENT_DOCUMENT_ID_TEMPLATE = "%d-%d-%d";

    private static final String PRODUCT_METRIC_ERROR_LABEL = "documentChatComponent.error";

    /**
     * This value is compared with the query latency and pairs with the "10" in the latency metric
     * labels below. A latency of exactly 10000 counts as lessThanEqualTo10.
     */
    private static final int PRODUCT_METRIC_LATENCY_THRESHOLD = 10000;

    public DocumentChatComponentRestClient(
            GenerativeAiClient generativeAiClient,
            ServiceContextProvider serviceContextProvider,
            SafeTracer tracer,
            AiSkillConfiguration aiSkillConfiguration,
            AiAuditor aiAuditor) {
        // The built-in transformer casts every element to DocumentChatComponentS3ObjectMetadata.
        // Lists passed to this client's methods must hold only that type.
        knowledgeBaseRestClient = new KnowledgeBaseRestClient(
            generativeAiClient,
            serviceContextProvider,
            tracer,
            aiSkillConfiguration,
            "DOCUMENT_CHAT_COMPONENT",
            new S3ObjectTransformerDocumentChatComponentImpl(),
            aiAuditor);
    }

    /**
     * This constructor accepts an already built knowledge-base client and applies the same metric
     * recording to it.
     */
    public DocumentChatComponentRestClient(KnowledgeBaseRestClient knowledgeBaseRestClient) {
        this.knowledgeBaseRestClient = knowledgeBaseRestClient;
    }

    /**
     * Method to create datasource id for a knowledge-base
     * @return KnowledgeBaseFeatureResponse
     */
    public KnowledgeBaseFeatureResponse createDatasource() {
        KnowledgeBaseFeatureResponse featureResponse = knowledgeBaseRestClient.createDatasource();

        // Only the error response type is counted. A success response or null records nothing.
        if (featureResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_ERROR_LABEL);
        }

        return featureResponse;
    }

    /**
     * Method to query a knowledge-base
     * @param query user's query
     * @param s3Objects List of S3ObjectMetadata references
     * @param queryType Type of query
     * @return KnowledgeBaseFeatureResponse
     */
    public KnowledgeBaseFeatureResponse query(
        String query,
        List<? extends S3ObjectMetadata> s3Objects,
        QueryType queryType
    ) {
        KnowledgeBaseFeatureResponse featureResponse = knowledgeBaseRestClient.query(query, s3Objects, queryType);

        if (featureResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_ERROR_LABEL);
        } else if (featureResponse instanceof QuerySuccessResponse successResponse) {
            if (successResponse.getLatency() <= PRODUCT_METRIC_LATENCY_THRESHOLD) {
                ProductMetricsAggregatedDataCollector.recordData("documentChatComponent.inference.responseTime.lessThanEqualTo10");
            } else {
                ProductMetricsAggregatedDataCollector.recordData("documentChatComponent.inference.responseTime.greaterThan10");
            }
        }

        return featureResponse;
    }

    /**
     * Method to get pre-signed URLs
     * @param s3Objects List of S3ObjectMetadata references
     * @return KnowledgeBaseFeatureResponse
     */
    public KnowledgeBaseFeatureResponse getPresignedUrls(
            List<? extends S3ObjectMetadata> s3Objects
    ) {
        // Every caller of this class gets the false variant of this flag.
        KnowledgeBaseFeatureResponse featureResponse = knowledgeBaseRestClient.getPresignedUrls(
                s3Objects,
                false
        );

        if (featureResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_ERROR_LABEL);
        }

        return featureResponse;
    }

    /**
     * Method to get document status
     * @param s3Objects List of S3ObjectMetadata references
     * @return KnowledgeBaseFeatureResponse
     */
    public KnowledgeBaseFeatureResponse getDocumentStatus(
            List<? extends S3ObjectMetadata> s3Objects
    ) {
        KnowledgeBaseFeatureResponse featureResponse = knowledgeBaseRestClient.getDocumentStatus(s3Objects);

        if (featureResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_ERROR_LABEL);
        }

        return featureResponse;
    }

    /**
     * Method to delete documents
     * @param s3Objects List of S3ObjectMetadata references
     * @return KnowledgeBaseFeatureResponse
     */
    public KnowledgeBaseFeatureResponse deleteDocuments(
            List<? extends S3ObjectMetadata> s3Objects
    ) {
        KnowledgeBaseFeatureResponse featureResponse = knowledgeBaseRestClient.deleteDocuments(s3Objects);

        if (featureResponse instanceof KnowledgeBaseFeatureErrorResponse) {
            ProductMetricsAggregatedDataCollector.recordData(PRODUCT_METRIC_ERROR_LABEL);
        }

        return featureResponse;
    }

    /**
     * Maps component document metadata to knowledge-base IDs and paths. Any element of another
     * metadata type throws ClassCastException. An empty list yields an empty list.
     */
    public static class S3ObjectTransformerDocumentChatComponentImpl implements S3ObjectTransformer  {
        @Override
        public List<String> getObjectIdsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
            return s3Objects.stream()
                .map(s3Object -> getDocumentChatComponentS3ObjectId(
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getDocumentId(),
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getDocumentVersion(),
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getCreatedOn()
                ))
                .collect(Collectors.toList());
        }

        @Override
        public List<String> getObjectPathsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
            return s3Objects.stream()
                .map(s3Object -> getDocumentChatComponentS3ObjectPath(
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getDocumentId(),
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getDocumentVersion(),
                    ((DocumentChatComponentS3ObjectMetadata) s3Object).getCreatedOn()
                ))
                .collect(Collectors.toList());
        }

        /**
         * Deletion uses the same paths that were used for upload and lookup.
         */
        @Override
        public List<String> getObjectPathsForDeleteFromS3Objects(
            List<? extends S3ObjectMetadata> s3Objects
        ) {
            return getObjectPathsFromS3Objects(s3Objects);
        }
    }

    /**
     * Method to form an ID from the object's metadata.
     * @param documentId document id
     * @param documentVersionId document version id
     * @param  createdOn document version created date
     * @return String
     */
    public static String getDocumentChatComponentS3ObjectId(
            final Long documentId,
            final Long documentVersionId,
            final Date createdOn
    ) {
        // A null createdOn throws NullPointerException. A null documentId or version formats as
        // "null", giving "null-3-1000".
        return String.format(
                DOCUMENT_CHAT_COMPONENT_DOCUMENT_ID_TEMPLATE,
                documentId,
                documentVersionId,
                createdOn.getTime()
        );
    }

    /**
     * Method to form the S3 object path from the object's metadata.
     * @param documentId document id
     * @param documentVersionId document version id
     * @param  createdOn document version created date
     * @return String
     */
    public static String getDocumentChatComponentS3ObjectPath(
            final Long documentId,
            final Long documentVersionId,
            final Date createdOn
    ) {
        // The result matches the ID built above for the same inputs. A null createdOn throws
        // NullPointerException.
        return String.format(
                DOCUMENT_CHAT_COMPONENT_S3_OBJECT_PATH,
                documentId,
                documentVersionId,
                createdOn.getTime()
        );
    }
}
