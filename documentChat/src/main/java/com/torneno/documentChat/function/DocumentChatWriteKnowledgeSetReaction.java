/*
 * Reaction function that creates a knowledge set on the remote side through the REST client and
 * stores it locally through the service. It then uploads each listed content document to a
 * presigned URL and records it against the stored set. Control runs from the remote create to the
 * local insert, then to one presigned-URL request covering all documents, then to a download, HTTP
 * PUT and insert for each document. A document that fails anywhere in that chain is deleted from
 * content by cleanupDocument, and its display name is reported back. The result is a map that may
 * hold knowledgeSet, documents, error and errorDocumentNames entries.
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
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetRequest;
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetSuccessResponse;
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

/**
 * Dependencies are injected once; the HTTP client is shared across activations and is not closed
 * here.
 */
public class DocumentChatWriteKnowledgeSetReaction implements ReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatWriteKnowledgeSetReaction.class);
    private static final String DOCUMENT_CHAT_WRITE_KNOWLEDGE_SET_REACTION = "document_chat_write_knowledge_set_reaction";

    private final DocumentChatRestClient documentChatRestClient;
    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;
    /**
     * Resolved lazily: get is called once per activation, and only when documents were passed.
     */
    private final Supplier<ContentService> contentServiceSupplier;
    private final CloseableHttpClient httpClient;

    public DocumentChatWriteKnowledgeSetReaction(
            DocumentChatRestClient documentChatRestClient,
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter,
            Supplier<ContentService> contentServiceSupplier,
            CloseableHttpClient httpClient) {
        this.documentChatRestClient = documentChatRestClient;
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
        this.contentServiceSupplier = contentServiceSupplier;
        this.httpClient = httpClient;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_WRITE_KNOWLEDGE_SET_REACTION;
    }

    @Override
    public Value activate(Value[] inputs) {
        // Exactly two inputs: a dictionary describing the knowledge set, and an array of document
        // dictionaries that may be empty.
        ParameterCountException.check(inputs, 2, 2);

        ImmutableDictionary knowledgeSetData = (ImmutableDictionary) inputs[0].getValue();
        ImmutableDictionary[] documentData = (ImmutableDictionary[]) inputs[1].getValue();

        Map<String, Value> output = new HashMap<>();

        // The create request carries no fields from the input; only the UUID returned by the
        // remote side links the local row to it.
        CreateKnowledgeSetRequest createKnowledgeSetRequest = new CreateKnowledgeSetRequest();
        DocumentChatResponse response = documentChatRestClient.createKnowledgeSet(createKnowledgeSetRequest);

        // Any response other than the success type leaves output with only error set to CREATE,
        // and nothing is stored locally.
        if (response instanceof CreateKnowledgeSetSuccessResponse) {
            String knowledgeBaseUuid = ((CreateKnowledgeSetSuccessResponse) response).getKnowledgeSetUuid();
            // createdBy is a user identifier resolved to that user's numeric database id; the same
            // id and timestamp also fill the modified fields below.
            Long knowledgeSetCreatedById = ((User) documentChatService.getUserService()
                    .getUserRef(knowledgeSetData.get("createdBy").toString())).getRdbmsId();
            Timestamp knowledgeSetCreatedOn = converter.convertDatetimeValueToTimestamp(
                    knowledgeSetData.get("createdOn"));

            // Status starts at 1 when documents are to be uploaded and 0 otherwise; it is set back
            // to 0 further down if none of the uploads succeed.
            DocumentChatKnowledgeSet knowledgeSet = DocumentChatKnowledgeSet.builder()
                    .setKnowledgeBaseUuid(knowledgeBaseUuid)
                    .setName(knowledgeSetData.get("name").toString())
                    .setDescription(knowledgeSetData.get("description").toString())
                    .setFolderId(knowledgeSetData.get("folderId").toString())
                    .setStatusId(documentData.length > 0 ? 1L : 0L)
                    .setCreatedBy(knowledgeSetCreatedById)
                    .setCreatedOn(knowledgeSetCreatedOn)
                    .setModifiedBy(knowledgeSetCreatedById)
                    .setModifiedOn(knowledgeSetCreatedOn)
                    .build();

            // An InsufficientPrivilegesException escaping this block sets error to CREATE; a
            // knowledgeSet entry already put stays in the output alongside it.
            try {
                DocumentChatKnowledgeSet createdKnowledgeSet = documentChatService.createKnowledgeSet(knowledgeSet);
                output.put("knowledgeSet", Type.MAP.valueOf(converter.convertKnowledgeSetToImDict(createdKnowledgeSet)));

                if (documentData.length > 0) {
                    ContentService contentService = contentServiceSupplier.get();
                    List<String> errorDocumentNames = new ArrayList<>();
                    List<ImmutableDictionary> outputDocuments = new ArrayList<>();

                    // One request asks for as many presigned URLs as there are documents; the loop
                    // reads URL i for document i, so the returned list must match the input in
                    // order and length.
                    DocumentChatResponse presignedUrlResponse = documentChatRestClient.getPresignedUrls(
                            knowledgeBaseUuid, documentData.length);

                    if (presignedUrlResponse instanceof PresignedUrlSuccessResponse) {
                        for (int i = 0; i < documentData.length; i++) {
                            Long documentId = documentData[i].get("documentId").longValue();
                            PresignedUrl presignedUrl = ((PresignedUrlSuccessResponse) presignedUrlResponse)
                                    .getPresignedUrls().get(i);
                            HttpPut request = new HttpPut(presignedUrl.getUrl());

                            try {
                                // Downloads the document's content through the content service,
                                // passing -1 and false, and uses the first returned entry.
                                Document document = contentService.download(documentId, -1, false)[0];
                                // Every PUT carries the same headers, taken once from the
                                // presigned-URL response.
                                for (Map.Entry<String, String> header : ((PresignedUrlSuccessResponse) presignedUrlResponse)
                                        .getHeaders().entrySet()) {
                                    request.setHeader(header.getKey(), header.getValue());
                                }
                                // The content stream becomes the request body, with its length
                                // taken from the document size narrowed to int, and it is closed
                                // after the upload whether or not the upload succeeded.
                                try (InputStream inputStream = document.getInputStream()) {
                                    request.setEntity(
                                            new InputStreamEntity(inputStream, document.getSize().intValue()));
                                    try (CloseableHttpResponse uploadResponse = httpClient.execute(request)) {
                                        // Only a status of exactly 200 counts as success; any
                                        // other code, such as 204 or 403, is turned into an
                                        // IOException so that it lands in the cleanup catch below.
                                        if (200 != uploadResponse.getStatusLine().getStatusCode()) {
                                            throw new IOException();
                                        }
                                    }
                                }

                                // The local document row is written only after a successful
                                // upload, so a failed upload leaves no row behind.
                                Long documentUploadedById = ((User) documentChatService.getUserService()
                                        .getUserRef(documentData[i].get("uploadedBy").toString())).getRdbmsId();
                                Timestamp documentUploadedOn = converter.convertDatetimeValueToTimestamp(
                                                documentData[i].get("uploadedOn"));

                                // The row is tied to the remote file by the UUID of its presigned
                                // URL and to the stored set by the set's local id.
                                DocumentChatDocument documentChatDocument = DocumentChatDocument.builder()
                                        .setDocumentId(documentId)
                                        .setDocumentUuid(presignedUrl.getUuid())
                                        .setKnowledgeSetId(createdKnowledgeSet.getId())
                                        .setUploadedBy(documentUploadedById)
                                        .setUploadedOn(documentUploadedOn)
                                        .build();

                                outputDocuments.add(converter.convertDocumentToImDict(
                                        documentChatService.createDocument(documentChatDocument)));
                            } catch (InvalidContentException | InvalidVersionException | PrivilegeException
                                     | AppianStorageException | IOException e) {
                                // The listed content and IO failures delete this document from
                                // content and record its name, and the loop goes on to the next
                                // document; exceptions outside this list are not caught here.
                                cleanupDocument(contentService, documentId, errorDocumentNames);
                            }
                        }
                    } else {
                        // Without URLs nothing can be uploaded, so every input document is cleaned
                        // up and outputDocuments stays empty, which forces the status reset below.
                        LOG.error("Call to retrieve presigned URLs failed");
                        Arrays.stream(documentData).forEach(doc -> {
                            cleanupDocument(contentService, doc.get("documentId").longValue(), errorDocumentNames);
                        });
                    }

                    // Example: with three documents where the second upload returns 403,
                    // errorDocumentNames holds one name, documents holds two entries, and the
                    // status stays 1.
                    if (errorDocumentNames.size() > 0) {
                        output.put("error", Type.STRING.valueOf("DOCUMENT_UPLOAD"));
                        output.put("errorDocumentNames", Type.LIST_OF_STRING.valueOf(errorDocumentNames.toArray(new String[0])));
                    }

                    if (outputDocuments.size() > 0) {
                        output.put("documents", Type.LIST_OF_MAP.valueOf(
                                        outputDocuments.toArray(new ImmutableDictionary[0])));
                        // The metric is counted from successful uploads only.
                        ProductMetricsAggregatedDataCollector.
                                recordDataWithCount("enterpriseCopilot.training.document", outputDocuments.size());
                    } else {
                        // No document was stored, so the set is marked 0 again and the
                        // knowledgeSet entry is replaced with the updated record.
                        createdKnowledgeSet.setStatusId(0L);
                        output.put("knowledgeSet", Type.MAP.valueOf(converter.convertKnowledgeSetToImDict(
                                documentChatService.updateKnowledgeSet(createdKnowledgeSet))));
                    }
                }
            } catch (InsufficientPrivilegesException e) {
                output.put("error", Type.STRING.valueOf("CREATE"));
            }
        } else {
            output.put("error", Type.STRING.valueOf("CREATE"));
        }

        return Type.MAP.valueOf(ImmutableDictionary.of(output));
    }

    /**
     * Reads the display name before deleting; if getContent fails, the name is not recorded and no
     * delete is attempted.
     */
    private void cleanupDocument(ContentService contentService, Long documentId, List<String> errorDocumentNames) {
        try {
            Document document = (Document) contentService.getContent(documentId);
            errorDocumentNames.add(document.getDisplayName());
            // Deletion failures are only logged, so a name can be reported while its content still
            // exists.
            contentService.delete(documentId, false);
        } catch (InvalidContentException | PrivilegeException | HasChildrenException e) {
            LOG.error(String.format("Unable to delete document with id %d from content", documentId));
        }
    }
}
