/*
 * Wraps a generic generative-AI HTTP client to offer typed document-chat operations: querying a
 * knowledge set, creating, reading and deleting knowledge sets, fetching presigned URLs, checking
 * document status and deleting documents. Every public operation follows the same path: read the
 * caller's locale, open a tracing span, send one request with the shared header map, then turn the
 * result into either a typed success response or a DocumentChatResponseError carrying a localized
 * message. Error statuses also bump a shared error metric and log the status and body. Only query
 * adds response-time metrics and an audit record of the exchange.
 */
package com.torneno.documentChat.api;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetRequest;
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsRequest;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.documentChat.DeleteKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.DocumentChatError;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.DocumentChatResponseError;
import com.torneno.documentChat.models.documentChat.GetDocumentsStatusSuccessResponse;
import com.torneno.documentChat.models.documentChat.GetKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.documentChat.QueryRequest;
import com.torneno.documentChat.models.documentChat.QuerySuccessResponse;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.generativeai.models.ResponseWrapper;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatRestClient {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatRestClient.class);
    /**
     * Performs the actual HTTP calls; each public method here delegates exactly one request to it.
     */
    private final GenerativeAiClient generativeAiClient;

    /**
     * Request paths relative to the generative-AI client; those with %s placeholders are filled by
     * String.format in the matching method, in the order the placeholders appear.
     */
    public static final String QUERY_PATH = "/document-chat/knowledgeSet/query";
    public static final String CREATE_KNOWLEDGE_SET_PATH = "/document-chat/knowledgeSet";
    public static final String PRESIGNED_URL_PATH = "/document-chat/knowledgeSet/%s/presigned_url?quantity=%s";
    public static final String KNOWLEDGE_SET_PATH = "/document-chat/knowledgeSet/%s";
    public static final String GET_DOCUMENT_STATUS_PATH = "/document-chat/knowledgeSet/%s/documents?documentIds=%s";
    public static final String DELETE_DOCUMENTS_PATH = "/document-chat/knowledgeSet/%s/documents";

    private static final Pattern S3_PATH_REGEX = Pattern.compile("s3://[^\\\"]+");

    /**
     * Base name of the resource bundle holding every localized error message; each method looks up
     * its own key in it.
     */
    private static final String RESOURCE_BUNDLE = "com.torneno.components.documentChat.documentChat";

    /**
     * Header name under which the configured region is sent with every request.
     */
    public static final String ENTERPRISE_COPILOT_REGION_PROPERTY = "X-BEDROCK-REGION";

    /**
     * Supplies the per-request context from which each method takes the locale for its error
     * message.
     */
    private final ServiceContextProvider serviceContextProvider;
    private final SafeTracer tracer;
    private final AiSkillConfiguration aiSkillConfiguration;
    AiAuditor aiAuditor;
    /**
     * Built once in the constructor and passed unchanged to every request, so all calls carry the
     * same region header.
     */
    private HashMap<String, String> headers;

    public DocumentChatRestClient(
            final GenerativeAiClient generativeAiClient,
            final ServiceContextProvider serviceContextProvider,
            final SafeTracer tracer,
            final AiSkillConfiguration aiSkillConfiguration,
            final AiAuditor aiAuditor) {
        this.generativeAiClient = generativeAiClient;
        this.serviceContextProvider = serviceContextProvider;
        this.tracer = tracer;
        this.aiSkillConfiguration = aiSkillConfiguration;
        this.aiAuditor = aiAuditor;

        this.headers = new HashMap<>();
        // The region is read from configuration once, here; the map keeps that value, so a later
        // configuration change is not seen by this instance.
        headers.put(ENTERPRISE_COPILOT_REGION_PROPERTY, aiSkillConfiguration.getEnterpriseCopilotRegion());
    }

    /**
     * Returns a QuerySuccessResponse on success and a DocumentChatResponseError otherwise; neither
     * an error status nor an I/O or URI failure escapes as an exception, so callers must check the
     * returned type.
     */
    public DocumentChatResponse query(QueryRequest queryRequest) {
        // Read before the try so the catch block can still localize its message.
        var locale = serviceContextProvider.get().getLocale();
        // The span is closed when the block exits, whether by return or by exception, and before
        // the catch block runs.
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#query")) {
            // Timing starts just before the request is sent, so the measurement covers the remote
            // round trip.
            Instant startTime = Instant.now();
            var wrapper =
                    generativeAiClient.executePostRequest(queryRequest, headers, DocumentChatRestClient.QUERY_PATH, "system");
            // The wrapper reports failures through hasError rather than by throwing, so the status
            // code and raw body are still available for the log.
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient query - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                // getBundle picks the bundle for the caller's locale by the standard lookup; a
                // missing key would throw MissingResourceException instead of producing an error
                // response.
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("queryErrorMessage")));
            } else {
                Instant endTime = Instant.now();
                // SECONDS.between truncates, so a 10.9 second call counts as 10 and lands in the
                // lessThanEqualTo10 bucket, while 11.0 seconds goes to greaterThan10.
                if (ChronoUnit.SECONDS.between(startTime, endTime) <= 10) {
                    ProductMetricsAggregatedDataCollector.recordData("enterpriseCopilot.inference.responseTime.lessThanEqualTo10");
                }
                else {
                    ProductMetricsAggregatedDataCollector.recordData("enterpriseCopilot.inference.responseTime.greaterThan10");
                }
                LOG.info(String.format("DocumentChatRestClient query response time (ms): %d", ChronoUnit.MILLIS.between(startTime, endTime)));
                // Auditing happens before the success response is built and cannot throw, so an
                // audit failure never turns a successful query into an error.
                audit(queryRequest, wrapper);
                return wrapper.getSuccessResponse(QuerySuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            // Transport and URI failures map to the same localized message as an error status.
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("queryErrorMessage")));
        }
    }

    /**
     * Records the question and the model's answer with the auditor, keyed by the request's
     * feature; requests with no feature are not audited at all.
     */
    private void audit(QueryRequest queryRequest, ResponseWrapper wrapper) {
        var feature = queryRequest.getFeature();
        if (feature != null) {
            try {
                // Replace full S3 paths in the response with just the file names
                Matcher matcher = S3_PATH_REGEX.matcher(wrapper.getResponseEntity());
                String transformedLlmResponse = matcher.replaceAll(result -> {
                    var localPath = new File(result.group()).getName();
                    // quoteReplacement is needed because replaceAll treats $ and backslash in a
                    // replacement as group references and escapes; a file name containing $ would
                    // otherwise be misread or throw.
                    return Matcher.quoteReplacement(localPath);
                });
                aiAuditor.auditExecution(feature, null, queryRequest.getQuery(), transformedLlmResponse);
            } catch(Exception ex) {
                LOG.warn("Error while auditing Document Chat LLM interaction", ex);
            }
        }
    }

    /**
     * Posts the request body to the knowledge-set collection path and returns
     * CreateKnowledgeSetSuccessResponse on success, with the same error mapping as query but
     * without timing or auditing.
     */
    public DocumentChatResponse createKnowledgeSet(CreateKnowledgeSetRequest createKnowledgeSetRequest) {
        var locale = serviceContextProvider.get().getLocale();
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#createKnowledgeSet")) {
            var wrapper =
                    generativeAiClient.executePostRequest(createKnowledgeSetRequest, headers, DocumentChatRestClient.CREATE_KNOWLEDGE_SET_PATH, "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient createKnowledgeSet - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("createKnowledgeSetErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(CreateKnowledgeSetSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("createKnowledgeSetErrorMessage")));
        }
    }

    /**
     * Convenience overload that asks for a single presigned URL.
     */
    public DocumentChatResponse getPresignedUrls(String knowledgeSetId) {
        return getPresignedUrls(knowledgeSetId, 1);
    }

    /**
     * quantity is written straight into the query string via %s; for example knowledge set "ks1"
     * with quantity 3 requests "/document-chat/knowledgeSet/ks1/presigned_url?quantity=3".
     */
    public DocumentChatResponse getPresignedUrls(String knowledgeSetId, int quantity) {
        var locale = serviceContextProvider.get().getLocale();
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#getPresignedUrls")) {
            var wrapper =
                    generativeAiClient.executeGetRequest(
                            String.format(DocumentChatRestClient.PRESIGNED_URL_PATH, knowledgeSetId, quantity),
                            headers,
                            "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient getPresignedUrls - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("getPresignedUrlsErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(PresignedUrlSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("getPresignedUrlsErrorMessage")));
        }
    }

    /**
     * Sends GET to the same path template that deleteKnowledgeSet sends DELETE to.
     */
    public DocumentChatResponse getKnowledgeSet(String knowledgeSetId) {
        var locale = serviceContextProvider.get().getLocale();
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#getKnowledgeSet")) {
            var wrapper =
                    generativeAiClient.executeGetRequest(
                            String.format(DocumentChatRestClient.KNOWLEDGE_SET_PATH, knowledgeSetId),
                            headers,
                            "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient getKnowledgeSet - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("getKnowledgeSetErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(GetKnowledgeSetSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("getKnowledgeSetErrorMessage")));
        }
    }

    public DocumentChatResponse getDocumentStatus(String knowledgeSetId, List<String> documentIds) {
        var locale = serviceContextProvider.get().getLocale();
        // Ids are joined with commas into one query parameter, so ["a","b"] yields
        // "documentIds=a,b" and an empty list yields "documentIds=" with nothing after it. A null
        // list makes String.join throw NullPointerException here, outside the try, so it is not
        // turned into an error response.
        var documentIdsString = String.join(",", documentIds);
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#getDocumentStatus")) {
            var wrapper =
                    generativeAiClient.executeGetRequest(
                            String.format(DocumentChatRestClient.GET_DOCUMENT_STATUS_PATH, knowledgeSetId, documentIdsString),
                            headers,
                            "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient getDocumentStatus - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("getDocumentStatusErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(GetDocumentsStatusSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("getDocumentStatusErrorMessage")));
        }
    }

    /**
     * Sends DELETE to KNOWLEDGE_SET_PATH with no body; on success the result is mapped to
     * DeleteKnowledgeSetSuccessResponse.
     */
    public DocumentChatResponse deleteKnowledgeSet(String knowledgeSetId) {
        var locale = serviceContextProvider.get().getLocale();
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#deleteKnowledgeSet")) {
            var wrapper =
                    generativeAiClient.executeDeleteRequest(
                            String.format(DocumentChatRestClient.KNOWLEDGE_SET_PATH, knowledgeSetId),
                            headers,
                            "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient deleteKnowledgeSet - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("deleteKnowledgeSetErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(DeleteKnowledgeSetSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("deleteKnowledgeSetErrorMessage")));
        }
    }

    /**
     * Unlike deleteKnowledgeSet, this sends a request body with the DELETE naming the documents to
     * remove, so it uses the executeDeleteRequest overload that takes the body first and the path
     * third, the same argument order as executePostRequest.
     */
    public DocumentChatResponse deleteDocuments(String knowledgeSetId, DeleteDocumentsRequest deleteDocumentsRequest) {
        var locale = serviceContextProvider.get().getLocale();
        try (CloseableSpan closeableSpan = tracer.createCloseableSpan("DocumentChatRestClient#deleteDocuments")) {
            var wrapper =
                    generativeAiClient.executeDeleteRequest(
                            deleteDocumentsRequest,
                            headers,
                            String.format(DocumentChatRestClient.DELETE_DOCUMENTS_PATH, knowledgeSetId),
                            "system");
            if (wrapper.hasError()) {
                ProductMetricsAggregatedDataCollector.recordData("documentChat.error");
                LOG.error(String.format(
                        "Error for DocumentChatRestClient deleteDocuments - status code: %d, response: %s",
                        wrapper.getStatusCode(), wrapper.getResponseEntity()));
                return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                        RESOURCE_BUNDLE,
                        locale).getString("deleteDocumentsErrorMessage")));
            } else {
                return wrapper.getSuccessResponse(DeleteDocumentsSuccessResponse.class);
            }
        } catch (IOException | URISyntaxException e) {
            return new DocumentChatResponseError(new DocumentChatError(ResourceBundle.getBundle(
                    RESOURCE_BUNDLE,
                    locale).getString("deleteDocumentsErrorMessage")));
        }
    }
}
