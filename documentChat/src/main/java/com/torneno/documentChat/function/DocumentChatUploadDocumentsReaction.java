/*
 * Copies documents already in the content store to externally issued presigned URLs and records
 * each successful upload as a DocumentChatDocument in a knowledge set. activate first stamps the
 * knowledge set as modified by the current user. It then requests one presigned URL per document
 * from DocumentChatRestClient and PUTs each document's bytes to its URL, pairing documents and
 * URLs by index. Documents that fail, or every document if the URL request fails, are deleted from
 * the content store and their display names reported. The returned map may hold error,
 * errorDocumentNames and documents keys in any combination.
 */
package com.torneno.documentChat.function;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.PresignedUrl;
import com.torneno.documentChat.models.documentChat.PresignedUrlSuccessResponse;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.user.User;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatUploadDocumentsReaction implements ReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatUploadDocumentsReaction.class);

    private static final String DOCUMENT_CHAT_UPLOAD_DOCUMENTS_REACTION = "document_chat_upload_documents_reaction";

    private final DocumentChatRestClient documentChatRestClient;
    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;
    private final Supplier<ContentService> contentServiceSupplier;
    /**
     * Shared client used for every PUT; this class closes each response but never the client.
     */
    private final CloseableHttpClient httpClient;

    public DocumentChatUploadDocumentsReaction(DocumentChatRestClient documentChatRestClient,
                                               DocumentChatService documentChatService,
                                               DocumentChatDataConverter converter,
                                               Supplier<ContentService> contentServiceSupplier,
                                               CloseableHttpClient httpClient) {
        this.documentChatRestClient = documentChatRestClient;
        this.documentChatService = documentChatService;
        this.converter = converter;
        this.contentServiceSupplier = contentServiceSupplier;
        this.httpClient = httpClient;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_UPLOAD_DOCUMENTS_REACTION;
    }

    @Override
    public Value activate(Value[] parameters) {
        // Three parameters: the knowledge base UUID, the knowledge set id and an array of document
        // dictionaries.
        ParameterCountException.check(parameters, 3, 3);

        String knowledgeBaseUuid = parameters[0].getValue().toString();
        // The id must arrive as an Integer; it is widened to long, and any other runtime type
        // fails the cast.
        long knowledgeSetId = ((Integer) parameters[1].getValue()).longValue();
        // Each dictionary is later read for documentId, uploadedBy and uploadedOn.
        ImmutableDictionary[] documentData = (ImmutableDictionary[]) parameters[2].getValue();
        Map<String, Value> output = new HashMap<>();

        // The set is stamped before any upload. A caller without privileges therefore gets {error:
        // "DOCUMENT_UPLOAD"} and no document is read, uploaded or deleted.
        try {
            DocumentChatKnowledgeSet documentChatKnowledgeSet =
                documentChatService.getKnowledgeSet(knowledgeSetId);
            documentChatKnowledgeSet.setModifiedOn(new Timestamp(System.currentTimeMillis()));
            documentChatKnowledgeSet
                .setModifiedBy(((User) documentChatService.getSecurityContext().getUserRef()).getRdbmsId());
            documentChatService.updateKnowledgeSet(documentChatKnowledgeSet);
        } catch (InsufficientPrivilegesException e) {
            output.put("error", Type.STRING.valueOf("DOCUMENT_UPLOAD"));
            return Type.MAP.valueOf(ImmutableDictionary.of(output));
        }

        ContentService contentService = contentServiceSupplier.get();
        List<String> errorDocumentNames = new ArrayList<>();
        List<ImmutableDictionary> outputDocuments = new ArrayList<>();

        // One URL is requested per document. The loop takes URL i for document i, so it relies on
        // the returned list following the input order and being at least as long.
        DocumentChatResponse documentChatResponse =
            documentChatRestClient.getPresignedUrls(knowledgeBaseUuid, documentData.length);
        // Any response type other than PresignedUrlSuccessResponse is treated as a failed request.
        if (documentChatResponse instanceof PresignedUrlSuccessResponse) {
            for (int i = 0; i < documentData.length; i++) {
                Long documentId = documentData[i].get("documentId").longValue();
                PresignedUrl url = ((PresignedUrlSuccessResponse) documentChatResponse).getPresignedUrls().get(i);
                HttpPut request = new HttpPut(url.getUrl());

                try {
                    // Only the first element of the downloaded array is used.
                    Document document = contentService.download(documentId, -1, false)[0];
                    // The headers from the presigned response are copied onto every PUT.
                    for (Map.Entry<String, String> header : ((PresignedUrlSuccessResponse) documentChatResponse)
                        .getHeaders().entrySet()) {
                        request.setHeader(header.getKey(), header.getValue());
                    }
                    try (InputStream inputStream = document.getInputStream()) {
                        // The content length comes from the document size, narrowed to int.
                        request.setEntity(new InputStreamEntity(inputStream, document.getSize().intValue()));

                        try (CloseableHttpResponse response = httpClient.execute(request)) {
                            // Only status 200 counts as success. Any other status becomes an
                            // IOException, so it goes through the same cleanup path as download
                            // and storage failures.
                            if (200 != response.getStatusLine().getStatusCode()) {
                                throw new IOException();
                            }
                        }
                    }

                    // The uploader id and time come from the input dictionary, unlike the
                    // knowledge set stamp, which uses the current user.
                    Long documentUploadedById =
                        ((User) documentChatService.getUserService().getUserRef(documentData[i].get("uploadedBy").toString())).getRdbmsId();
                    Timestamp documentUploadedOn =
                        converter.convertDatetimeValueToTimestamp(documentData[i].get("uploadedOn"));

                    // The UUID issued with the presigned URL is stored with the content document
                    // id, linking the local record to the uploaded copy.
                    DocumentChatDocument savedDocument = documentChatService.createDocument(
                        DocumentChatDocument.builder().setDocumentId(documentId).setDocumentUuid(url.getUuid())
                            .setKnowledgeSetId(knowledgeSetId).setUploadedBy(documentUploadedById)
                            .setUploadedOn(documentUploadedOn).build());

                    outputDocuments.add(converter.convertDocumentToImDict(savedDocument));
                } catch (InvalidContentException | InvalidVersionException | PrivilegeException
                    | AppianStorageException | IOException e) {
                    // A failed document is deleted and its name collected, and the loop continues
                    // with the next document.
                    cleanupDocument(contentService, documentId, errorDocumentNames);
                }
            }
        } else {
            LOG.error("Call to retrieve presigned URLs failed");

            // No URLs were obtained, so every input document is cleaned up.
            Arrays.stream(documentData)
                .forEach(doc -> cleanupDocument(contentService, doc.get("documentId").longValue(), errorDocumentNames));
        }

        // Example: with three documents where one PUT returns 403, errorDocumentNames holds one
        // name, documents holds two entries, and the metric below records 2.
        if (errorDocumentNames.size() > 0) {
            output.put("error", Type.STRING.valueOf("DOCUMENT_UPLOAD"));
            output.put("errorDocumentNames",
                Type.LIST_OF_STRING.valueOf(errorDocumentNames.toArray(new String[0])));
        }
        if (outputDocuments.size() > 0) {
            output.put("documents",
                Type.LIST_OF_MAP.valueOf(outputDocuments.toArray(new ImmutableDictionary[0])));
            // Only documents that were saved successfully are counted.
            ProductMetricsAggregatedDataCollector.recordDataWithCount("enterpriseCopilot.training.document",
                outputDocuments.size());
        }
        return Type.MAP.valueOf(ImmutableDictionary.of(output));
    }

    /**
     * Reads the display name before deleting, so the name is still available. If getContent itself
     * fails, no name is added. A failed delete is only logged.
     */
    private void cleanupDocument(ContentService contentService,
                                 Long documentId,
                                 List<String> errorDocumentNames) {
        try {
            errorDocumentNames.add(((Document) contentService.getContent(documentId)).getDisplayName());
            contentService.delete(documentId, false);
        } catch (InvalidContentException | PrivilegeException | HasChildrenException e) {
            LOG.error(String.format("Unable to delete document with id %d from content", documentId));
        }
    }
}
