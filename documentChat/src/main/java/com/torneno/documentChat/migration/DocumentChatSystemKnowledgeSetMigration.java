/*
 * Makes sure the system knowledge set exists as soon as this object is built: the constructor
 * calls doMigration, so any exception it throws also fails construction. The work runs only when
 * both document chat feature toggles are enabled. It then runs in an admin security context, looks
 * up the knowledge set by the system knowledge base UUID, and creates that set only when the
 * lookup returns null, so repeated runs do not add a second copy.
 */
package com.torneno.documentChat.migration;

import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class DocumentChatSystemKnowledgeSetMigration {

    private final static Logger LOG = Logger.getLogger(DocumentChatSystemKnowledgeSetMigration.class);
    private final DocumentChatService documentChatService;
    private final DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider;
    private final FeatureToggleClient featureToggleClient;

    public DocumentChatSystemKnowledgeSetMigration(DocumentChatService documentChatService, DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider, FeatureToggleClient featureToggleClient) throws Exception {
        this.documentChatService = documentChatService;
        this.documentChatSystemKnowledgeBaseUuidProvider = documentChatSystemKnowledgeBaseUuidProvider;
        this.featureToggleClient = featureToggleClient;
        doMigration();
    }

    /**
     * Both toggles are checked on every call. If either one is off, the method returns without
     * doing anything or throwing.
     */
    public void doMigration() throws Exception {
        if (featureToggleClient.isFeatureEnabled("ae.document-chat.document-chat") &&
                featureToggleClient.isFeatureEnabled("ae.document-chat.chat-with-all")) {
            try {
                // The lookup and the create both run inside the admin context supplied by the
                // helper. Any exception from them reaches the catch below.
                SpringSecurityContextHelper.runRunnableAsAdminWithException(() -> {
                    DocumentChatKnowledgeSet systemKnowledgeSet = documentChatService.getKnowledgeSetByUuid(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid());
                    if (systemKnowledgeSet == null) {
                        // The same id and timestamp fill both the created and modified fields, so
                        // the new record starts with matching creation and modification data.
                        Long knowledgeSetCreatedById = 1L;
                        Timestamp knowledgeSetCreatedOn = new Timestamp(System.currentTimeMillis());
                        DocumentChatKnowledgeSet knowledgeSet = DocumentChatKnowledgeSet.builder()
                                .setKnowledgeBaseUuid(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid())
                                .setName("SYSTEM_KNOWLEDGE_SET_NAME")
                                .setDescription("SYSTEM_KNOWLEDGE_SET_DESCRIPTION")
                                .setFolderId("1")
                                .setStatusId(1L)
                                .setCreatedBy(knowledgeSetCreatedById)
                                .setCreatedOn(knowledgeSetCreatedOn)
                                .setModifiedBy(knowledgeSetCreatedById)
                                .setModifiedOn(knowledgeSetCreatedOn)
                                .build();

                        documentChatService.createKnowledgeSet(knowledgeSet);
                    }
                });
            } catch (Exception e) {
                // The exception is logged and then rethrown, so the failure still propagates out
                // of doMigration and out of the constructor.
                LOG.error("Failed to create the system knowledge set.");
                throw e;
            }
        }

    }
}
