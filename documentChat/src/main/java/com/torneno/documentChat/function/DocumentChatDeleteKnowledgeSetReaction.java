/*
 * Deletes a knowledge set, identified by UUID, from the remote document chat service and then
 * cleans up its local content. When the remote side reports the whole knowledge base deleted, the
 * set's content folder and its local record are removed, and a map with success true is returned.
 * When it reports only some documents deleted, those documents are removed from content and their
 * display names come back under deletedDocuments with success false. Any other response, or any
 * failed local step, yields success false.
 */
package com.torneno.documentChat.function;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.models.documentChat.DeleteKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.DocumentDeleteStatus;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatDeleteKnowledgeSetReaction implements ReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatDeleteKnowledgeSetReaction.class);

    private static final String DOCUMENT_CHAT_DELETE_KNOWLEDGE_SET_REACTION = "document_chat_delete_knowledge_set_reaction";

    private final DocumentChatRestClient documentChatRestClient;

    private final DocumentChatService documentChatService;

    private final Supplier<ContentService> contentServiceSupplier;

    public DocumentChatDeleteKnowledgeSetReaction(DocumentChatRestClient documentChatRestClient, DocumentChatService documentChatService, Supplier<ContentService> contentServiceSupplier) {
        this.documentChatRestClient = documentChatRestClient;
        this.documentChatService = documentChatService;
        this.contentServiceSupplier = contentServiceSupplier;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_DELETE_KNOWLEDGE_SET_REACTION;
    }

    @Override
    public Value activate(Value[] value) {
        // One argument, the knowledge set UUID, read through toString.
        ParameterCountException.check(value, 1,1);

        String knowledgeSetUuid = value[0].getValue().toString();

        DocumentChatResponse response = documentChatRestClient.deleteKnowledgeSet(knowledgeSetUuid);
        if (response instanceof DeleteKnowledgeSetSuccessResponse) {
            DeleteKnowledgeSetSuccessResponse successResponse = (DeleteKnowledgeSetSuccessResponse) response;
            if (successResponse.isKnowledgeBaseDeleted()) {
                DocumentChatKnowledgeSet documentChatKnowledgeSet = null;
                try {
                    // A privilege failure is logged and leaves the set null, which falls through
                    // to success false without touching content.
                    documentChatKnowledgeSet = documentChatService.getKnowledgeSetByUuid(knowledgeSetUuid);
                } catch (InsufficientPrivilegesException e) {
                    LOG.error(String.format("Unable to read knowledge set with UUID %s", knowledgeSetUuid));
                }
                if (documentChatKnowledgeSet != null) {
                    // The folder id is stored as a string. A non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    Long folderId = Long.parseLong(documentChatKnowledgeSet.getFolderId());
                    try {
                        ContentService contentService = contentServiceSupplier.get();
                        // The folder is deleted before the local record, so if the content delete
                        // throws, the record survives and the method reports failure.
                        contentService.delete(folderId, true);
                        documentChatService.deleteKnowledgeSet(documentChatKnowledgeSet.getId());
                        return Type.MAP.valueOf(ImmutableDictionary.of(
                                "success",
                                Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
                        ));
                    } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
                        LOG.error(String.format("Unable to delete knowledge set folder with id %s", folderId));
                    }
                }


                // Reached when the set could not be read or its folder could not be deleted, even
                // though the remote knowledge base is already gone.
                return Type.MAP.valueOf(ImmutableDictionary.of(
                        "success",
                        Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE)
                ));
            } else {
                List<String> deletedDocuments = new ArrayList<>();
                ContentService contentService = contentServiceSupplier.get();
                for (DocumentDeleteStatus documentStatus : successResponse.getDocumentStatuses()) {
                    // Statuses not marked deleted are skipped, so they never appear in the result.
                    if (documentStatus.isDeleted()) {
                        DocumentChatDocument documentChatDocument = documentChatService.getDocumentByUuid(documentStatus.getDocumentUuid());
                        try {
                            // The content is read before it is deleted so that its display name is
                            // still available for the result. A document whose read or delete
                            // throws is logged and left out of the list.
                            Document document = (Document) contentService.getContent(documentChatDocument.getDocumentId());
                            contentService.delete(documentChatDocument.getDocumentId(), false);
                            deletedDocuments.add(document.getDisplayName());
                        } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
                            LOG.error(String.format("Unable to delete document id %s", documentChatDocument.getDocumentId()));
                        }

                    }
                }

                // Example: three statuses, two marked deleted, with both content deletes
                // succeeding give success false together with those two display names.
                return Type.MAP.valueOf(ImmutableDictionary.of(
                        "success",
                        Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE),
                        "deletedDocuments",
                        Type.LIST_OF_STRING.valueOf(deletedDocuments.toArray(new String[0]))));
            }
        }

        // Reached for any response that is not the success type.
        return Type.MAP.valueOf(ImmutableDictionary.of(
                "success",
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE)
        ));
    }
}
