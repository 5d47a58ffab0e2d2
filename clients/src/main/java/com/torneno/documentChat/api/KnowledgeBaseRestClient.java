/*
 * Wraps the knowledge-base REST endpoints reached through a GenerativeAiClient, turning each
 * operation into one HTTP call on a path built from the configured datasource id. Most operations
 * follow the same path: read the caller's locale from the service context, build a request body or
 * query string, open a tracing span, and send the request with the shared region header. On an
 * error status the code logs the status and body and returns a localized message from the resource
 * bundle; otherwise it deserializes the body into the operation's success type. I/O and URI
 * failures map to the same localized error without logging. Query and retrieve also stamp start
 * and response times onto the result, and query passes the prompt and the response, with S3 paths
 * shortened to file names, to the auditor.
 */
package com.torneno.documentChat.api;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.CreateKnowledgeBaseRequest;
import com.torneno.documentChat.models.knowledgeBase.CreateKnowledgeBaseSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DeleteDocumentsRequest;
import com.torneno.documentChat.models.knowledgeBase.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentTableKeyRequest;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsListSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsTableKeySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetIndexStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureError;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlRequest;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.PutDocumentValueRequest;
import com.torneno.documentChat.models.knowledgeBase.QueryRequest;
import com.torneno.documentChat.models.knowledgeBase.QuerySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.QueryType;
import com.torneno.documentChat.models.knowledgeBase.RetrieveRequest;
import com.torneno.documentChat.models.knowledgeBase.RetrieveSuccessResponse;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.generativeai.models.ResponseWrapper;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one datasource id and one region header for its whole life, so each instance talks to a
 * single knowledge base in a single region. Success and error results share the
 * KnowledgeBaseFeatureResponse type, so callers have to tell them apart before using a typed
 * result.
 */
public class KnowledgeBaseRestClient {

	private static final Logger LOG = LoggerFactory.getLogger(KnowledgeBaseRestClient.class);

	/**
	 * Performs every HTTP call this class makes, and close() closes it.
	 */
	private final GenerativeAiClient generativeAiClient;

	/**
	 * Each path template takes the datasource id as its first %s, and templates with more
	 * placeholders take the remaining values in order; for example, CREATE_DATASOURCE_PATH with
	 * datasource id ds1 gives /knowledge-base/ds1/create.
	 */
	public static final String CREATE_DATASOURCE_PATH = "/knowledge-base/%s/create";
	public static final String QUERY_PATH = "/knowledge-base/%s/query";
	/**
	 * Formatted by retrieve with Locale.ROOT, so maxResults 5, minimumScore 0.5 and returnText
	 * true give ?maxResults=5&minimumScore=0.500000&returnText=true.
	 */
	public static final String RETRIEVE_PATH = "/knowledge-base/%s/retrieve?maxResults=%d&minimumScore=%f&returnText=%b";
	public static final String PRESIGNED_URL_PATH = "/knowledge-base/%s/presignedUrl?generateMetadataFile=%b";
	/**
	 * documentIds receives the comma-joined object paths without encoding, so paths a and b become
	 * documentIds=a,b.
	 */
	public static final String GET_DOCUMENT_STATUS_PATH = "/knowledge-base/%s/documents?documentIds=%s";
	public static final String DELETE_DOCUMENTS_PATH = "/knowledge-base/%s/documents";
	/**
	 * The two list templates differ only by the paginationToken parameter. getDocumentsList picks
	 * the shorter one when the token is null or empty, so no empty paginationToken= is sent.
	 */
	public static final String GET_DOCUMENTS_LIST_PATH = "/knowledge-base/%s/documents/list?maxKeys=%d&s3FilterPath=%s&paginationToken=%s";
	public static final String GET_DOCUMENTS_LIST_PATH_NO_PAGINATION_TOKEN = "/knowledge-base/%s/documents/list?maxKeys=%d&s3FilterPath=%s";
	/**
	 * Table-key paths insert the key as a path segment without encoding; for example, datasource
	 * ds1 and key k give /knowledge-base/ds1/documents/k/update.
	 */
	public static final String UPDATE_DOCUMENTS_TABLE_KEY_PATH = "/knowledge-base/%s/documents/%s/update"; // last param is key
	/**
	 * syncId is inserted as its decimal string, so sync 42 gives ?syncId=42.
	 */
	public static final String GET_INDEX_STATUS_PATH = "/knowledge-base/%s/sync/status?syncId=%s";
	public static final String DOCUMENTS_TABLE_KEY_PATH = "/knowledge-base/%s/documents/%s"; // last param is key
	/**
	 * Base name of the bundle that holds every localized error message; each operation looks up
	 * its own key, loaded for the caller's locale.
	 */
	private static final String RESOURCE_BUNDLE = "com.torneno.components.documentChat.documentChat";
	/**
	 * Header name sent on every request, carrying the region taken from the AI skill configuration
	 * at construction.
	 */
	public static final String AI_SKILL_REGION_PROPERTY = "X-BEDROCK-REGION";
	private static final Pattern S3_PATH_REGEX = Pattern.compile("s3://[^\\\"]+");

	/**
	 * Both message constants are matched as substrings of a 400 response body by
	 * getKnowledgeBaseFeatureErrorResponse, which only retrieve uses.
	 */
	public static final String RETRIEVE_FIELD_NOT_FOUND_MESSAGE = "ValidationException: failed to create query: Field 'x-amz-bedrock-kb-source-uri.keyword' not found.";
	/**
	 * The Java literal contains backslash-quote pairs, so it matches the server's error text as it
	 * appears with escaped quotes inside a JSON body.
	 */
	public static final String KNOWLEDGE_BASE_NOT_FOUND_MESSAGE = "NullPointerException: Cannot invoke \\\"com.appian.remoteframeworks.knowledgeassistant.service.knowledgebase.SiteKnowledgeBaseResource.getKnowledgeBaseArn()\\\" because \\\"resource\\\" is null";
	private final ServiceContextProvider serviceContextProvider;
	private final SafeTracer tracer;

	/**
	 * Built once in the constructor with the region header and passed unchanged to every request;
	 * no shown code modifies it afterwards.
	 */
	private HashMap<String, String> headers;
	/**
	 * Fills the first placeholder of every path template.
	 */
	private final String datasourceId;
	/**
	 * Turns S3ObjectMetadata lists into the path strings sent to the service; deleteDocuments uses
	 * a different conversion method from the other operations.
	 */
	private final S3ObjectTransformer s3ObjectTransformer;
	/**
	 * May be null, in which case query results are not audited.
	 */
	private final AiAuditor aiAuditor;

	public KnowledgeBaseRestClient(GenerativeAiClient generativeAiClient, ServiceContextProvider serviceContextProvider, SafeTracer tracer,
			AiSkillConfiguration aiSkillConfiguration, String datasourceId, S3ObjectTransformer s3ObjectTransformer,
			AiAuditor aiAuditor) {
		this.generativeAiClient = generativeAiClient;
		this.serviceContextProvider = serviceContextProvider;
		this.tracer = tracer;
		this.headers = new HashMap<>();
		// The region is read once here, so a later change to the configuration does not reach this
		// client.
		this.headers.put(AI_SKILL_REGION_PROPERTY, aiSkillConfiguration.getEnterpriseCopilotRegion());
		this.datasourceId = datasourceId;
		this.s3ObjectTransformer = s3ObjectTransformer;
		this.aiAuditor = aiAuditor;
	}

	/**
	 * Create the datasource of the knowledge base
	 *
	 * @return CreateKnowledgeBaseSuccessResponse, or an error response on failure
	 */
	public KnowledgeBaseFeatureResponse createDatasource() {
		// The locale is read before the try block so that both the error-status branch and the
		// exception branch can localize the same message.
		Locale locale = serviceContextProvider.get().getLocale();
		// No fields are set on the create request here; the datasource id travels only in the
		// path.
		final CreateKnowledgeBaseRequest createKnowledgeBaseRequest = new CreateKnowledgeBaseRequest();
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#createDatasource")) {
			final ResponseWrapper responseWrapper = generativeAiClient
					.executePostRequest(createKnowledgeBaseRequest, headers, String.format(CREATE_DATASOURCE_PATH, datasourceId), "system");
			// An error status is logged with its status code and body, but the caller receives
			// only the localized generic message.
			if (responseWrapper.hasError()) {
				LOG.error(String.format(
						"Error for KnowledgeBaseRestClient createDatasource - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("createDataSourceErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(CreateKnowledgeBaseSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("createDataSourceErrorMessage")));
		}
	}

	/**
	 * Query the knowledge base and get a result
	 *
	 * @param query          Prompt to ask knowledge base
	 * @param s3Objects      Files or directories (e.g. s3://bucket/subdirectory/file.txt) (e.g. s3://bucket/subdirectory) to filter the query
	 * @param queryType      type of query response
	 * @return QuerySuccessResponse containing query response
	 */
	public KnowledgeBaseFeatureResponse query(String query, List<? extends S3ObjectMetadata> s3Objects, QueryType queryType) {
		Locale locale = serviceContextProvider.get().getLocale();
		// The objects are reduced to path strings that restrict which documents the query
		// searches.
		final List<String> s3FilterPaths = s3ObjectTransformer.getObjectPathsFromS3Objects(s3Objects);
		// The query type is sent in its toString form.
		final QueryRequest queryRequest = new QueryRequest(query, s3FilterPaths, queryType.toString());
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#query")) {
			// startTime is taken inside the span just before the call, so the logged duration
			// covers the HTTP request and deserialization is excluded.
			Instant startTime = Instant.now();
			final ResponseWrapper responseWrapper = generativeAiClient
					.executePostRequest(queryRequest, headers, String.format(QUERY_PATH, datasourceId), "system");
			if (responseWrapper.hasError()) {
				LOG.error(String.format("Error for KnowledgeBaseRestClient query - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("queryErrorMessage")));
			}
			Instant responseTime = Instant.now();
			// The duration is in milliseconds; a start at 10.000 s and a response at 10.250 s logs
			// 250.
			LOG.info(String.format("KnowledgeBaseRestClient query response time (ms): %d", ChronoUnit.MILLIS.between(startTime, responseTime)));

			// Auditing runs only after a successful response, and responseTime was captured before
			// it, so audit work is left out of the reported times. audit swallows its own
			// failures, so it cannot turn a successful query into an error.
			audit(queryRequest, responseWrapper);

			QuerySuccessResponse output = responseWrapper.getSuccessResponse(QuerySuccessResponse.class);
			// Both instants are copied onto the result so that callers can compute latency
			// themselves.
			output.setStartTime(startTime);
			output.setResponseTime(responseTime);
			return output;
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("queryErrorMessage")));
		}
	}

	/**
	 * Sends the prompt and the response body to the auditor under the document chat feature, after
	 * shortening every S3 path in the body to its file name.
	 */
	private void audit(QueryRequest query, ResponseWrapper resp) {
		if (aiAuditor != null) {
			try {
				var responseEntity = resp.getResponseEntity();
				// keep only the file names of S3 paths in the audited response
				var matcher = S3_PATH_REGEX.matcher(responseEntity);
				responseEntity = matcher.replaceAll(mr -> Path.of(mr.group()).getFileName().toString());
				aiAuditor.auditExecution(AiAuditor.Feature.DOCUMENT_CHAT_COMPONENT, null, query.getQuery(), responseEntity);
			} catch (Exception e) {
				LOG.warn("Error while auditing Document Chat LLM interaction", e);
			}
		}
	}

	/**
	 * Unlike query, this method receives the filters already as MetadataFilter objects and the
	 * search type as a string, and it sends error statuses through
	 * getKnowledgeBaseFeatureErrorResponse so that two known server failures get their own
	 * messages.
	 */
	public KnowledgeBaseFeatureResponse retrieve(String query, String searchType, List<MetadataFilter> metadataFilters, int maxResults, double minimumScore, boolean returnText) {
		Locale locale = serviceContextProvider.get().getLocale();
		final RetrieveRequest retrieveRequest = new RetrieveRequest(query, searchType, metadataFilters);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#retrieve")) {
			Instant startTime = Instant.now();
			final ResponseWrapper responseWrapper = generativeAiClient.executePostRequest(retrieveRequest, headers,
					String.format(Locale.ROOT, RETRIEVE_PATH, datasourceId, maxResults, minimumScore, returnText), "system");
			if (responseWrapper.hasError()) {
				return getKnowledgeBaseFeatureErrorResponse(responseWrapper, locale);
			}
			Instant responseTime = Instant.now();
			LOG.info(String.format("KnowledgeBaseRestClient retrieve response time (ms): %d", ChronoUnit.MILLIS.between(startTime, responseTime)));

			// Unlike query, retrieve makes no audit call.
			RetrieveSuccessResponse output = responseWrapper.getSuccessResponse(RetrieveSuccessResponse.class);
			output.setStartTime(startTime);
			output.setResponseTime(responseTime);
			return output;
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("retrieveErrorMessage")));
		}
	}

	/**
	 * Maps a failed retrieve response to a localized error. Only a 400 whose body contains one of
	 * the two known messages gets a specific text; every other status or body falls back to
	 * retrieveErrorMessage.
	 */
	private static KnowledgeBaseFeatureErrorResponse getKnowledgeBaseFeatureErrorResponse(ResponseWrapper responseWrapper, Locale locale) {
		LOG.error(String.format("Error for KnowledgeBaseRestClient retrieve - status code: %d, response: %s",
				responseWrapper.getStatusCode(),
				responseWrapper.getResponseEntity()));
		// The body is inspected only for 400, so a 404 or 500 carrying the same text still gets
		// the generic message.
		if (responseWrapper.getStatusCode() == 400) {
			// The field-not-found text is checked first, so a body that contains both texts maps
			// to fieldNotFoundErrorMessage.
			if (responseWrapper.getResponseEntity().contains(RETRIEVE_FIELD_NOT_FOUND_MESSAGE)) {
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("fieldNotFoundErrorMessage")));
			} else if (responseWrapper.getResponseEntity().contains(KNOWLEDGE_BASE_NOT_FOUND_MESSAGE)) {
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("knowledgeSetNotFoundErrorMessage")));
			}
		}
		return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
				ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
						.getString("retrieveErrorMessage")));
	}

	/**
	 * Generate presigned url(s) for the document(s)
	 *
	 * @param s3Objects paths to the documents. Can be a file or a directory. (e.g. s3://bucket/subdirectory/file.txt) (e.g. s3://bucket/subdirectory)
	 * @return PresignedUrlSuccessResponse containing the presigned urls.
	 */
	public KnowledgeBaseFeatureResponse getPresignedUrls(List<? extends S3ObjectMetadata> s3Objects, boolean generateMetadata) {
		Locale locale = serviceContextProvider.get().getLocale();
		final List<String> s3ObjectPaths = s3ObjectTransformer.getObjectPathsFromS3Objects(s3Objects);
		final PresignedUrlRequest presignedUrlRequest = new PresignedUrlRequest(s3ObjectPaths);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#documentChatComponentGetPresignedUrls")) {
			// generateMetadata is formatted with %b as true or false.
			String presignedUrlPath = String.format(PRESIGNED_URL_PATH, datasourceId, generateMetadata);
			final ResponseWrapper responseWrapper = generativeAiClient.executePostRequest(presignedUrlRequest, headers,
					presignedUrlPath, "system");
			if (responseWrapper.hasError()) {
				// The error metric is recorded only for an error status, not when the request
				// throws.
				ProductMetricsAggregatedDataCollector.recordData("documentChatComponent.error");
				LOG.error(String.format(
						"Error for KnowledgeBaseRestClient getPresignedUrls - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("getPresignedUrlsErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(PresignedUrlSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("getPresignedUrlsErrorMessage")));
		}
	}

	/**
	 * Get the indexing status for the document(s)
	 *
	 * @param s3Objects paths to the documents. Can be a file or a directory. (e.g. s3://bucket/subdirectory/file.txt) (e.g. s3://bucket/subdirectory)
	 * @return GetDocumentsStatusSuccessResponse containing the indexing status for the document(s).
	 */
	public KnowledgeBaseFeatureResponse getDocumentStatus(List<? extends S3ObjectMetadata> s3Objects) {
		Locale locale = serviceContextProvider.get().getLocale();
		// The paths are joined with commas into a single query parameter, so an empty list yields
		// an empty documentIds value.
		final List<String> objectSubpaths = s3ObjectTransformer.getObjectPathsFromS3Objects(s3Objects);
		final String objectSubpathsString = String.join(",", objectSubpaths);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#getDocumentStatus")) {
			final ResponseWrapper responseWrapper = generativeAiClient
					.executeGetRequest(String.format(GET_DOCUMENT_STATUS_PATH, datasourceId, objectSubpathsString), headers, "system", 1);
			if (responseWrapper.hasError()) {
				LOG.error(String.format(
						"Error for KnowledgeBaseRestClient getDocumentStatus - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("getDocumentStatusErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(GetDocumentsStatusSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("getDocumentStatusErrorMessage")));
		}
	}

	/**
	 * Delete file(s) from the knowledge base
	 *
	 * @param s3Objects paths to the documents. Can be a file or a directory. (e.g. s3://bucket/subdirectory/file.txt) (e.g. s3://bucket/subdirectory)
	 * @return DeleteDocumentsSuccessResponse containing the confirmation of file(s) being deleted
	 */
	public KnowledgeBaseFeatureResponse deleteDocuments(List<? extends S3ObjectMetadata> s3Objects) {
		Locale locale = serviceContextProvider.get().getLocale();
		final List<String> objectSubpaths = s3ObjectTransformer.getObjectPathsForDeleteFromS3Objects(s3Objects);
		final DeleteDocumentsRequest deleteDocumentsRequest = new DeleteDocumentsRequest(objectSubpaths);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#deleteDocuments")) {
			// The paths go in the body of a DELETE request, not in the URL.
			final ResponseWrapper responseWrapper = generativeAiClient.executeDeleteRequest(deleteDocumentsRequest, headers,
					String.format(DELETE_DOCUMENTS_PATH, datasourceId), "system");
			if (responseWrapper.hasError()) {
				LOG.error(String.format("Error for KnowledgeBaseRestClient deleteDocuments - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("deleteDocumentsErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(DeleteDocumentsSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("deleteDocumentsErrorMessage")));
		}
	}

	/**
	 * Get a list of documents managed within the knowledge base
	 *
	 * @param maxKeys           page size
	 * @param s3FilterPath      Prefix, filter with s3://bucket/subdirectory/  or s3://bucket/subdirectory/file.pdf or s3://bucket/subdirectory
	 * @param paginationToken   Token to go to next page
	 * @return GetDocumentsListSuccessResponse containing the list of file(s)
	 */
	public KnowledgeBaseFeatureResponse getDocumentsList(Integer maxKeys, String s3FilterPath, String paginationToken) {
		Locale locale = serviceContextProvider.get().getLocale();
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#getDocumentsList")) {
			String requestPath;
			// Null and empty tokens both count as a request for the first page.
			if (Strings.isNullOrEmpty(paginationToken)) {
				// A null maxKeys is formatted by %d as the text null, and s3FilterPath is inserted
				// without encoding.
				requestPath = String.format(GET_DOCUMENTS_LIST_PATH_NO_PAGINATION_TOKEN, datasourceId, maxKeys, s3FilterPath);
			} else {
				// URL-encode the token for use as a query parameter
				paginationToken = URLEncoder.encode(paginationToken, StandardCharsets.UTF_8);
				requestPath = String.format(GET_DOCUMENTS_LIST_PATH, datasourceId, maxKeys, s3FilterPath, paginationToken);
			}
			final ResponseWrapper responseWrapper = generativeAiClient
					.executeGetRequest(requestPath, headers, "system", 1);
			if (responseWrapper.hasError()) {
				LOG.error(String.format(
						"Error for KnowledgeBaseRestClient getDocumentsList - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("getDocumentListErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(GetDocumentsListSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("getDocumentListErrorMessage")));
		}
	}

	/**
	 * Put list of document values on a key
	 *
	 * @param tableKey          key for the table
	 * @param documentValues    pairs of key-value and document s3 path string
	 * @return GetDocumentsTableKeySuccessResponse containing the list of document values saved on the key
	 */
	public KnowledgeBaseFeatureResponse putDocumentsTableKey(String tableKey, List<DocumentValue> documentValues) {
		Locale locale = serviceContextProvider.get().getLocale();
		final PutDocumentValueRequest documentValueRequest = new PutDocumentValueRequest(documentValues);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#putDocumentsTableKey")) {
			// The key becomes a path segment, so datasource ds1 and key status give
			// /knowledge-base/ds1/documents/status/update.
			String requestPath = String.format(UPDATE_DOCUMENTS_TABLE_KEY_PATH, datasourceId, tableKey);
			final ResponseWrapper responseWrapper = generativeAiClient.executePostRequest(documentValueRequest, headers,
					requestPath, "system");
			if (responseWrapper.hasError()) {
				LOG.error(String.format("Error for KnowledgeBaseRestClient putDocumentsTableKey - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("putDocumentsTableKeyErrorMessage")));
			}
			// The result type is the same one retrieveDocumentsTableKey returns.
			return responseWrapper.getSuccessResponse(GetDocumentsTableKeySuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("putDocumentsTableKeyErrorMessage")));
		}
	}

	/**
	 * Retrieve list of document values from a key
	 *
	 * @param tableKey          key for the table
	 * @param documentS3Paths   s3 paths of the documents
	 * @return GetDocumentsTableKeySuccessResponse containing the list of document values saved on the key
	 */
	public KnowledgeBaseFeatureResponse retrieveDocumentsTableKey(String tableKey, List<String> documentS3Paths) {
		Locale locale = serviceContextProvider.get().getLocale();
		// Although this method reads values, it sends a POST so that the list of document paths
		// can travel in the body.
		final GetDocumentTableKeyRequest getDocumentTableKeyRequest = new GetDocumentTableKeyRequest(documentS3Paths);
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#getDocumentsTableKey")) {
			String requestPath = String.format(DOCUMENTS_TABLE_KEY_PATH, datasourceId, tableKey);
			final ResponseWrapper responseWrapper = generativeAiClient.executePostRequest(getDocumentTableKeyRequest, headers,
					requestPath, "system");
			if (responseWrapper.hasError()) {
				LOG.error(String.format("Error for KnowledgeBaseRestClient getDocumentsTableKey - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("getDocumentsTableKeyErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(GetDocumentsTableKeySuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("getDocumentsTableKeyErrorMessage")));
		}
	}

	/**
	 * Retrieve index status of the document chat skill
	 *
	 * @param syncId          id of the sync
	 * @return GetIndexStatusSuccessResponse containing index status
	 */
	public KnowledgeBaseFeatureResponse getIndexStatus(Long syncId) {
		Locale locale = serviceContextProvider.get().getLocale();
		// TODO - localize log
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#getIndexStatus")) {
			// syncId must be non-null, because toString on null throws a NullPointerException that
			// the catch clause does not cover.
			String requestPath = String.format(GET_INDEX_STATUS_PATH, datasourceId, syncId.toString());
			final ResponseWrapper responseWrapper = generativeAiClient.executeGetRequest(requestPath, headers,
					"system", 1);
			if (responseWrapper.hasError()) {
				LOG.error(String.format("Error for KnowledgeBaseRestClient getIndexStatus - status code: %d, response: %s",
						responseWrapper.getStatusCode(),
						responseWrapper.getResponseEntity()));
				return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
						ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
								.getString("getIndexStatusErrorMessage")));
			}
			return responseWrapper.getSuccessResponse(GetIndexStatusSuccessResponse.class);
		} catch (IOException | URISyntaxException e) {
			return new KnowledgeBaseFeatureErrorResponse(new KnowledgeBaseFeatureError(
					ResourceBundle.getBundle(RESOURCE_BUNDLE, locale)
							.getString("getIndexStatusErrorMessage")));
		}
	}

	/**
	 * See if there is a document chat ai skill in the tenant
	 * @return Whether the Document Chat AI skill is accessible in a region the tenant has access to.
	 */
	public boolean isAiSkillAccessible() {
		// A placeholder path is enough, because only whether the endpoint answers without error
		// matters and the response body is never read.
		final List<String> s3ObjectPaths = Arrays.asList("test");
		final PresignedUrlRequest presignedUrlRequest = new PresignedUrlRequest(s3ObjectPaths);
		// No locale is read, because this method returns no message.
		try (final CloseableSpan span = tracer.createCloseableSpan("KnowledgeBaseRestClient#isAiSkillAccessible")) {
			final ResponseWrapper responseWrapper = generativeAiClient.executePostRequest(presignedUrlRequest, headers,
					String.format(PRESIGNED_URL_PATH, datasourceId, false), "system");
			// Any non-error status counts as accessible. An error status or an I/O failure gives
			// false, so a network problem looks the same as an unreachable skill.
			return !responseWrapper.hasError();
		} catch (IOException | URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Closing this client closes the GenerativeAiClient passed to the constructor, so any other
	 * holder of that client sees it closed too.
	 */
	public void close() throws IOException {
		this.generativeAiClient.close();
	}

}
