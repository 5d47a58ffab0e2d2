/*
 * Deletes chosen documents from a knowledge set, first in the remote document chat service and
 * then in content storage, and reports which ones could not be removed. It takes the knowledge
 * set's numeric id, its UUID and an array of document ids. The local service updates the set's
 * modified fields and maps ids to document UUIDs. The REST client performs the remote delete, and
 * ContentService removes each document the remote side reports as deleted. The result is a list of
 * strings naming failures, where an empty list means every document went through.
 */
package com.torneno.documentChat.function;

import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsRequest;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.user.User;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatDeleteDocumentsReaction implements ReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatDeleteDocumentsReaction.class);

    private static final String DOCUMENT_CHAT_DELETE_DOCUMENTS_REACTION = "document_chat_delete_documents_reaction";

    private final DocumentChatRestClient documentChatRestClient;

    private final DocumentChatService documentChatService;

    private final Supplier<ContentService> contentServiceSupplier;

    public DocumentChatDeleteDocumentsReaction(DocumentChatRestClient documentChatRestClient, DocumentChatService documentChatService, Supplier<ContentService> contentServiceSupplier) {
        this.documentChatRestClient = documentChatRestClient;
        this.documentChatService = documentChatService;
        this.contentServiceSupplier = contentServiceSupplier;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_DELETE_DOCUMENTS_REACTION;
    }

    @Override
    public Value activate(Value[] value) {
        // Arguments are, in order, the knowledge set id, its UUID and an Integer[] of document
        // ids. A value of another array type fails the cast with ClassCastException.
        ParameterCountException.check(value, 3, 3);

        Long knowledgeSetId =  value[0].longValue();
        String knowledgeSetUuid = value[1].getValue().toString();
        Integer[] documentIds = (Integer[]) value[2].getValue();

        // Update last/modified by and last/modified on
        // Admins Can Delete Knowledge Set Documents - Update Should Be Eligible Unless User Is Not Admin
        try {
            // The modified stamp is saved before the remote call, so it stays recorded even when
            // the deletion later fails.
            DocumentChatKnowledgeSet documentChatKnowledgeSet = documentChatService.getKnowledgeSet(knowledgeSetId);
            documentChatKnowledgeSet.setModifiedOn(new Timestamp(System.currentTimeMillis()));
            documentChatKnowledgeSet.setModifiedBy(((User)documentChatService.getSecurityContext().getUserRef()).getRdbmsId());
            documentChatService.updateKnowledgeSet(documentChatKnowledgeSet);
        } catch (InsufficientPrivilegesException e) {
            // A caller without rights to update the set gets every requested id back as a failure,
            // and nothing is sent to the remote service.
            return Type.LIST_OF_STRING.valueOf(Arrays.stream(documentIds)
                    .map(String::valueOf)
                    .toArray(String[]::new));
        }

        // Each document id is mapped to its UUID through the local store, one getDocument call per
        // id, keeping the input order.
        DeleteDocumentsRequest request = new DeleteDocumentsRequest(
                Arrays.stream(documentIds)
                        .map((id) -> documentChatService.getDocument(id.longValue()).getDocumentUuid())
                        .collect(Collectors.toList()));

        DocumentChatResponse response = documentChatRestClient.deleteDocuments(knowledgeSetUuid, request);
        List<String> erroredDocuments = new ArrayList<>();
        // Any response other than the success type is treated as a total failure by the return at
        // the end of the method.
        if (response instanceof DeleteDocumentsSuccessResponse) {
            DeleteDocumentsSuccessResponse successResponse = (DeleteDocumentsSuccessResponse) response;
            ContentService contentService = contentServiceSupplier.get();
            successResponse.getDocumentStatuses().forEach(document -> {
                DocumentChatDocument documentChatDocument = documentChatService.getDocumentByUuid(document.getDocumentUuid());
                // Documents the remote service deleted are removed from content. If that content
                // delete throws, the numeric document id is reported instead.
                if (document.isDeleted()) {
                    try {
                        contentService.delete(documentChatDocument.getDocumentId(), false);
                    } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
                        LOG.error(
                                String.format(
                                        "Unable to delete document with id %s from content",
                                        documentChatDocument.getDocumentId()));
                        erroredDocuments.add(String.valueOf(documentChatDocument.getDocumentId()));
                    }
                } else {
                    // A document the remote service kept is reported by display name, so the list
                    // can mix names and ids. Example: ids 5 and 7 are sent, 5 is deleted
                    // everywhere and 7 is kept remotely, giving a list holding only 7's display
                    // name.
                    try {
                        Document doc = (Document) contentService.getContent(documentChatDocument.getDocumentId());
                        erroredDocuments.add(doc.getDisplayName());
                    } catch (InvalidContentException | PrivilegeException e) {
                        LOG.error(
                                String.format(
                                        "Unable to read document with id %s from content",
                                        documentChatDocument.getDocumentId()));
                        erroredDocuments.add(String.valueOf(documentChatDocument.getDocumentId()));
                    }
                }
            });
            return Type.LIST_OF_STRING.valueOf(erroredDocuments.toArray(new String[0]));
        }

        // Reached when the remote call did not return the success type; every requested id comes
        // back as a string.
        return Type.LIST_OF_STRING.valueOf(Arrays.stream(documentIds)
                .map(String::valueOf)
                .toArray(String[]::new));
    }
}
