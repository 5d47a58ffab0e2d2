/*
 * Builds the records semantic search client on top of a knowledge base client. Most calls are
 * passed through to that client, with the search type and the table keys for document hashes and
 * sync ids fixed here. Files are sent with HTTP PUT to presigned URLs through the supplied HTTP
 * client, and a successful document upload then stores its hash and sync id through the same
 * knowledge base client. The nested transformer and the static helpers turn record metadata into
 * object ids and paths. A whole record maps to type/identifier.csv and a record field maps to
 * type/identifier_field, each with a .metadata.json sibling, and parseMetadataFromS3Path maps such
 * paths back.
 */
package com.torneno.documentChat.api;

import com.torneno.documentChat.models.S3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrl;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchDocumentS3ObjectMetadata;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchS3ObjectMetadata;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordsSemanticSearchRestClient implements RecordsSemanticSearchClient, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(RecordsSemanticSearchRestClient.class);
    /**
     * Object id of a whole record: identifier 42 gives 42.csv.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_DOCUMENT_ID_TEMPLATE = "%s.csv";
    /**
     * Object id of one field of a record: identifier 42 and field f9 give 42_f9.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_DOCUMENT_FIELD_ID_TEMPLATE = "%s" + '_' + "%s";
    /**
     * Record path template %s/%s.csv, filled with record type and then identifier; for example rt1
     * and 42 give rt1/42.csv.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_S3_OBJECT_PATH = String.format("%s/%s",
            "%s", RECORDS_SEMANTIC_SEARCH_DOCUMENT_ID_TEMPLATE);
    /**
     * Field path template %s/%s_%s, for example rt1/42_f9; unlike the record path it has no .csv
     * suffix.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_DOCUMENT_S3_OBJECT_PATH = String.format("%s/%s",
            "%s", RECORDS_SEMANTIC_SEARCH_DOCUMENT_FIELD_ID_TEMPLATE);
    /**
     * Sidecar metadata path of a record, for example rt1/42.csv.metadata.json.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_METADATA_S3_OBJECT_PATH = String.format("%s.metadata.json",
            RECORDS_SEMANTIC_SEARCH_S3_OBJECT_PATH);
    /**
     * Sidecar metadata path of a field, for example rt1/42_f9.metadata.json.
     */
    private static final String RECORDS_SEMANTIC_SEARCH_DOCUMENT_METADATA_S3_OBJECT_PATH = String.format("%s.metadata.json",
            RECORDS_SEMANTIC_SEARCH_DOCUMENT_S3_OBJECT_PATH);

    /**
     * Search mode sent on every retrieve call; callers cannot pick another.
     */
    private static final String SEARCH_TYPE = "HYBRID";

    /**
     * Documents table key under which hashes are read and written.
     */
    private static final String HASH_TABLE_KEY = "document_hash";

    /**
     * Documents table key under which sync ids are written after uploads.
     */
    private static final String SYNC_ID_TABLE_KEY = "sync_id";

    /**
     * Used only for the presigned PUT uploads; close() does not close it, so whoever supplied it
     * keeps ownership.
     */
    private final CloseableHttpClient httpClient;
    private final KnowledgeBaseRestClient knowledgeBaseRestClient;
    /**
     * Holds at most the single accessibility answer; the entry expires 30 seconds after it was
     * written, not after it was last read.
     */
    private final Cache<String, Boolean> isAiSkillAccessibleCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .maximumSize(1)
            .build();
    private static final String CACHE_KEY_IS_AI_SKILL_ACCESSIBLE = "IS_AI_SKILL_ACCESSIBLE";

    /**
     * Creates its own knowledge base client bound to the RECORDS_SEMANTIC_SEARCH feature name and
     * to the records transformer below, so ids and paths follow this class's templates.
     */
    public RecordsSemanticSearchRestClient(GenerativeAiClient generativeAiClient,
                            CloseableHttpClient httpClient,
                            ServiceContextProvider serviceContextProvider,
                            SafeTracer tracer,
                            AiSkillConfiguration aiSkillConfiguration) {
        this.knowledgeBaseRestClient = new KnowledgeBaseRestClient(generativeAiClient, serviceContextProvider, tracer, aiSkillConfiguration, "RECORDS_SEMANTIC_SEARCH", new S3ObjectTransformerRecordsSemanticSearchImpl(), null);
        this.httpClient = httpClient;
    }

    /**
     * Takes a prepared knowledge base client instead; that client's transformer then decides how
     * ids and paths are built.
     */
    public RecordsSemanticSearchRestClient(KnowledgeBaseRestClient knowledgeBaseRestClient,
                                           CloseableHttpClient httpClient) {
        this.knowledgeBaseRestClient = knowledgeBaseRestClient;
        this.httpClient = httpClient;
    }

    public KnowledgeBaseFeatureResponse createDatasource() {
        return knowledgeBaseRestClient.createDatasource();
    }

    public KnowledgeBaseFeatureResponse retrieve(String searchTerm,
                                       List<MetadataFilter> metadataFilters,
                                       int maxResults,
                                       double minimumScore,
                                       boolean returnText) {
        return knowledgeBaseRestClient.retrieve(searchTerm, SEARCH_TYPE, metadataFilters, maxResults, minimumScore, returnText);
    }

    public KnowledgeBaseFeatureResponse getPresignedUrls(List<? extends S3ObjectMetadata> s3Objects) {
        return knowledgeBaseRestClient.getPresignedUrls(s3Objects, true);
    }

    public KnowledgeBaseFeatureResponse getRecordStatuses(List<? extends S3ObjectMetadata> s3Objects) {
        return knowledgeBaseRestClient.getDocumentStatus(s3Objects);
    }

    public KnowledgeBaseFeatureResponse deleteRecords(List<? extends S3ObjectMetadata> s3Objects) {
        return knowledgeBaseRestClient.deleteDocuments(s3Objects);
    }

    public KnowledgeBaseFeatureResponse getDocumentsList(Integer maxKeys, String s3FilterPath, String paginationToken) {
        return knowledgeBaseRestClient.getDocumentsList(maxKeys, s3FilterPath, paginationToken);
    }

    /**
     * Looks up the document_hash entries for the given S3 paths; putDocumentHashes writes the same
     * key.
     */
    public KnowledgeBaseFeatureResponse getDocumentHashes(List<String> documentS3Paths) {
        return knowledgeBaseRestClient.retrieveDocumentsTableKey(HASH_TABLE_KEY, documentS3Paths);
    }

    public KnowledgeBaseFeatureResponse putDocumentHashes(List<DocumentValue> documentValues) {
        return knowledgeBaseRestClient.putDocumentsTableKey(HASH_TABLE_KEY, documentValues);
    }

    /**
     * Stores sync ids under their own key, apart from hashes; uploadDocumentToPresignedUrl calls
     * it with the index event id.
     */
    public KnowledgeBaseFeatureResponse putSyncIds(List<DocumentValue> documentValues) {
        return knowledgeBaseRestClient.putDocumentsTableKey(SYNC_ID_TABLE_KEY, documentValues);
    }

    public KnowledgeBaseFeatureResponse getIndexStatus(Long syncId) {
        return knowledgeBaseRestClient.getIndexStatus(syncId);
    }

    /**
     * Streams the local file to the presigned document URL with a PUT whose body length is the
     * file size. Only status 200 counts as success. In that case the hash and the index event id,
     * each only if not null, are stored under the presigned URL's S3 sub path, and true is
     * returned; the responses of those writes do not change the result. Any other status returns
     * false and stores nothing.
     */
    public boolean uploadDocumentToPresignedUrl(PresignedUrl presignedUrl, String documentPath, Map<String, String> headers, String documentHash, Long indexEventId) {
        String url = presignedUrl.getUrl();
        HttpPut request = new HttpPut(url);
        // A missing or unreadable file throws an IOException here, which the catch below turns
        // into false.
        try (FileInputStream fileInputStream = new FileInputStream(documentPath)) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            request.setEntity(new InputStreamEntity(fileInputStream, new File(documentPath).length()));
            // Set after the caller's headers, so it replaces any Content-Type they passed.
            request.setHeader("Content-Type", "application/octet-stream");
            // try-with-resources closes the response so its connection is released even on a
            // non-200 status.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                if (200 == response.getStatusLine().getStatusCode()) {
                    // These writes run only after the upload succeeded, so this method records
                    // nothing for a rejected upload.
                    if (documentHash != null) {
                        putDocumentHashes(List.of(new DocumentValue(presignedUrl.getS3SubPath(), documentHash)));
                    }
                    if (indexEventId != null) {
                        putSyncIds(List.of(new DocumentValue(presignedUrl.getS3SubPath(), indexEventId.toString())));
                    }
                    return true;
                }
                return false;
            }
        } catch (IOException e) {
            LOG.error(String.format("Error uploading document %s", presignedUrl.getS3SubPath()), e);
            return false;
        }
    }

    /**
     * Does the same PUT upload as for documents, but to the metadata URL and without hash or sync
     * id bookkeeping.
     */
    public boolean uploadMetadataToPresignedUrl(PresignedUrl presignedUrl, String metadataPath, Map<String, String> headers) {
        String url = presignedUrl.getMetadataUrl();
        // With no metadata URL or no local metadata path there is nothing to send, and that counts
        // as success.
        if (null == url || null == metadataPath) {
            return true;
        }
        HttpPut request = new HttpPut(url);
        try (FileInputStream fileInputStream = new FileInputStream(metadataPath)) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            request.setEntity(new InputStreamEntity(fileInputStream, new File(metadataPath).length()));
            request.setHeader("Content-Type", "application/octet-stream");
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                return 200 == response.getStatusLine().getStatusCode();
            }
        } catch (IOException e) {
            LOG.error(String.format("Error uploading metadata file %s", presignedUrl.getMetadataUrl()), e);
            return false;
        }
    }

    /**
     * Answers from the cache when an entry is present. Otherwise it asks the knowledge base client
     * and stores the answer, so the remote check runs again only after the 30 second expiry.
     */
    public boolean isAiSkillAccessible() {
        Boolean isAiSkillAccessible = isAiSkillAccessibleCache.getIfPresent(CACHE_KEY_IS_AI_SKILL_ACCESSIBLE);
        if (isAiSkillAccessible == null) {
            isAiSkillAccessible = isAiSkillAccessibleCache.asMap()
                    .computeIfAbsent(CACHE_KEY_IS_AI_SKILL_ACCESSIBLE, key -> {
                        return knowledgeBaseRestClient.isAiSkillAccessible();
                    });
        }
        return isAiSkillAccessible;
    }

    @Override
    public void close() throws IOException {
        knowledgeBaseRestClient.close();
    }

    /**
     * Id and path rules for the two record metadata kinds: whole records and single record fields.
     */
    public static class S3ObjectTransformerRecordsSemanticSearchImpl implements S3ObjectTransformer {
        @Override
        public List<String> getObjectIdsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
            return s3Objects.stream()
                    .map(this::getObjectIdFromS3Object)
                    .collect(Collectors.toList());
        }

        /**
         * Records map to identifier.csv. Any other object is cast to the field type and maps to
         * identifier_fieldUuid, so a list holding other metadata types fails with
         * ClassCastException. For example, record 42 gives 42.csv, and field f9 of record 42 gives
         * 42_f9.
         */
        public String getObjectIdFromS3Object(S3ObjectMetadata s3Object){
            return s3Object instanceof RecordsSemanticSearchS3ObjectMetadata ?
                    RecordsSemanticSearchRestClient.getRecordsSemanticSearchS3ObjectId(((RecordsSemanticSearchS3ObjectMetadata)s3Object).getRecordIdentifier()) :
                    RecordsSemanticSearchRestClient.getRecordsSemanticSearchDocumentS3ObjectId(((RecordsSemanticSearchDocumentS3ObjectMetadata)s3Object).getRecordIdentifier(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordFieldUuid());
        }

        @Override
        public List<String> getObjectPathsFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
            List<String> objectPaths = s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentS3ObjectPath(((RecordsSemanticSearchS3ObjectMetadata)s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchS3ObjectMetadata) s3Object).getRecordIdentifier()))
                    .collect(Collectors.toList());
            objectPaths.addAll(s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchDocumentS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentDocumentS3ObjectPath(((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordIdentifier(), ((RecordsSemanticSearchDocumentS3ObjectMetadata)s3Object).getRecordFieldUuid()))
                    .toList());
            return objectPaths;
        }

        /**
         * Tries the record path pattern first and the field pattern only if the first captures
         * nothing; each %s becomes a group of word characters and hyphens. rt1/42.csv gives [rt1,
         * 42], rt1/42_f9 gives [rt1, 42, f9], and a path matching neither gives an empty list.
         * Because find() is used, the match may sit anywhere inside the path.
         */
        public List<String> getStringTemplateIdentifiersFromObjectPath(String objectPath){
            String capturePattern = RECORDS_SEMANTIC_SEARCH_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)");
            Pattern pattern = Pattern.compile(capturePattern);
            Matcher matcher = pattern.matcher(objectPath);
            List<String> identifiers = new ArrayList<>();
            if(matcher.find()){
                // Regex groups are numbered from 1, so the loop runs up to groupCount inclusive.
                for(int i=1; i< matcher.groupCount()+1; i++){
                    identifiers.add(matcher.group(i));
                }
            }

            if(identifiers.isEmpty()){
                // \w also matches underscores, so greedy backtracking splits at the last
                // underscore: rt1/a_b_f9 gives [rt1, a_b, f9].
                capturePattern = RECORDS_SEMANTIC_SEARCH_DOCUMENT_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)");
                pattern = Pattern.compile(capturePattern);
                matcher = pattern.matcher(objectPath);
                if(matcher.find()){
                    for(int i=1; i< matcher.groupCount()+1; i++){
                        identifiers.add(matcher.group(i));
                    }
                }
            }
            return identifiers;
        }

        @Override
        public List<String> getObjectPathsForDeleteFromS3Objects(List<? extends S3ObjectMetadata> s3Objects) {
            List<String> objectPaths = s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentS3ObjectPath(((RecordsSemanticSearchS3ObjectMetadata)s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchS3ObjectMetadata) s3Object).getRecordIdentifier()))
                    .collect(Collectors.toList());
            objectPaths.addAll(s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentMetadataS3ObjectPath(((RecordsSemanticSearchS3ObjectMetadata)s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchS3ObjectMetadata) s3Object).getRecordIdentifier()))
                    .toList());
            objectPaths.addAll(s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchDocumentS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentDocumentS3ObjectPath(((RecordsSemanticSearchDocumentS3ObjectMetadata)s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordIdentifier(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordFieldUuid()))
                    .toList());
            objectPaths.addAll(s3Objects.stream()
                    .filter(s3Object -> s3Object instanceof RecordsSemanticSearchDocumentS3ObjectMetadata)
                    .map(s3Object -> RecordsSemanticSearchRestClient.getRecordsSemanticSearchComponentDocumentMetadataS3ObjectPath(((RecordsSemanticSearchDocumentS3ObjectMetadata)s3Object).getRecordTypeUuid(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordIdentifier(), ((RecordsSemanticSearchDocumentS3ObjectMetadata) s3Object).getRecordFieldUuid()))
                    .toList());
            return objectPaths;
        }
    }

    public static String getRecordsSemanticSearchS3ObjectId(String recordIdentifier){
        return String.format(RECORDS_SEMANTIC_SEARCH_DOCUMENT_ID_TEMPLATE, recordIdentifier);
    }

    public static String getRecordsSemanticSearchDocumentS3ObjectId(String recordIdentifier, String recordFieldUuid){
        return String.format(RECORDS_SEMANTIC_SEARCH_DOCUMENT_FIELD_ID_TEMPLATE, recordIdentifier, recordFieldUuid);
    }

    /**
     * Arguments follow the template order, record type then identifier: (rt1, 42) gives
     * rt1/42.csv.
     */
    public static String getRecordsSemanticSearchComponentS3ObjectPath(String recordTypeUuid, String recordIdentifier){
        return String.format(RECORDS_SEMANTIC_SEARCH_S3_OBJECT_PATH, recordTypeUuid, recordIdentifier);
    }

    /**
     * (rt1, 42, f9) gives rt1/42_f9.
     */
    public static String getRecordsSemanticSearchComponentDocumentS3ObjectPath(String recordTypeUuid, String recordIdentifier, String recordFieldUuid){
        return String.format(RECORDS_SEMANTIC_SEARCH_DOCUMENT_S3_OBJECT_PATH, recordTypeUuid, recordIdentifier, recordFieldUuid);
    }

    /**
     * (rt1, 42) gives rt1/42.csv.metadata.json.
     */
    public static String getRecordsSemanticSearchComponentMetadataS3ObjectPath(String recordTypeUuid, String recordIdentifier){
        return String.format(RECORDS_SEMANTIC_SEARCH_METADATA_S3_OBJECT_PATH, recordTypeUuid, recordIdentifier);
    }

    /**
     * (rt1, 42, f9) gives rt1/42_f9.metadata.json.
     */
    public static String getRecordsSemanticSearchComponentDocumentMetadataS3ObjectPath(String recordTypeUuid, String recordIdentifier, String recordFieldUuid){
        return String.format(RECORDS_SEMANTIC_SEARCH_DOCUMENT_METADATA_S3_OBJECT_PATH, recordTypeUuid, recordIdentifier, recordFieldUuid);
    }

    /**
     * Maps a path back by trying four patterns in turn and returning the first match. Record forms
     * build record metadata from the first two captured segments, and field forms build field
     * metadata from three; null is returned when nothing matches. Because find() matches anywhere,
     * rt1/42.csv.metadata.json already matches the first pattern and yields the same record
     * metadata as rt1/42.csv.
     */
    public static S3ObjectMetadata parseMetadataFromS3Path (String s3ObjectPath) {
        Matcher matcher = Pattern.compile(RECORDS_SEMANTIC_SEARCH_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)")).matcher(s3ObjectPath);
        if(matcher.find()){
            return new RecordsSemanticSearchS3ObjectMetadata(matcher.group(1), matcher.group(2));
        }

        matcher = Pattern.compile(RECORDS_SEMANTIC_SEARCH_METADATA_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)")).matcher(s3ObjectPath);
        if(matcher.find()){
            return new RecordsSemanticSearchS3ObjectMetadata(matcher.group(1), matcher.group(2));
        }

        // Field paths are tried only after both record patterns; as in the transformer, the
        // identifier group ends at the last underscore, so rt1/42_f9 gives rt1, 42 and f9.
        matcher = Pattern.compile(RECORDS_SEMANTIC_SEARCH_DOCUMENT_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)")).matcher(s3ObjectPath);
        if(matcher.find()){
            return new RecordsSemanticSearchDocumentS3ObjectMetadata(matcher.group(1), matcher.group(2), matcher.group(3));
        }

        matcher = Pattern.compile(RECORDS_SEMANTIC_SEARCH_DOCUMENT_METADATA_S3_OBJECT_PATH.replace("%s", "([\\w\\-]+)")).matcher(s3ObjectPath);
        if(matcher.find()){
            return new RecordsSemanticSearchDocumentS3ObjectMetadata(matcher.group(1), matcher.group(2), matcher.group(3));
        }

        return null;
    }
}
