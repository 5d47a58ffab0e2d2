/*
 * Creates a new knowledge folder for a document chat knowledge set and returns its content id as
 * an integer; the reaction takes no arguments. The folder gets a timestamped name and a random
 * UUID under the knowledge root. Then, running as administrator, it is created through the
 * supplied ContentService. It is given a role map that makes the calling user and the knowledge
 * chat administrators group its administrators. The new id leaves the admin block through an
 * AtomicReference.
 */
package com.torneno.documentChat.function;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRole;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.sql.Timestamp;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatCreateKnowledgeSetFolderReaction implements ReactionFunction {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatCreateKnowledgeSetFolderReaction.class);

    private static final String DOCUMENT_CHAT_CREATE_KNOWLEDGE_SET_FOLDER_REACTION = "document_chat_create_knowledge_set_folder_reaction";

    private final Supplier<ContentService> contentServiceSupplier;

    private final DocumentChatService documentChatService;

    public DocumentChatCreateKnowledgeSetFolderReaction(Supplier<ContentService> contentServiceSupplier, DocumentChatService documentChatService) {
        this.contentServiceSupplier = contentServiceSupplier;
        this.documentChatService = documentChatService;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_CREATE_KNOWLEDGE_SET_FOLDER_REACTION;
    }

    @Override
    public Value activate(Value[] value) {
        // Exactly zero arguments are accepted, so any other count fails here before a folder is
        // built.
        ParameterCountException.check(value, 0,0);

        Folder knowledgeSetFolder = new KnowledgeFolder();

        // Create a folder with a timestamped name and random UUID
        knowledgeSetFolder.setName("DocumentChat-KnowledgeSet-" + new Timestamp(System.currentTimeMillis()));
        knowledgeSetFolder.setUuid(UUID.randomUUID().toString());

        knowledgeSetFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
        knowledgeSetFolder.removeVisibility(35);

        knowledgeSetFolder.setSecurity(128);

        // capture folder id from call to create
        AtomicReference<Integer> folderId = new AtomicReference<>();

        // set auth user as folder admin (user) and knowledge chat admins group as folder admin (group)
        String username = documentChatService.getSecurityContext().getUserRef().getUsername();

        // The username is read before runAsAdmin so that the role map names the caller rather than
        // the identity the block runs under. The id travels out through the holder because locals
        // assigned inside a lambda must be effectively final.
        SpringSecurityContextHelper.runAsAdmin(() -> {
            final ContentService cs;
            try {
                cs = contentServiceSupplier.get();
                ServiceContext sc = ServiceContextFactory.getAdministratorServiceContext();
                ExtendedGroupService egs = (ExtendedGroupService)ServiceLocator.getService(sc, "personalization-extended-group-service");
                // Create must come first because setRoleMap needs the id it returns.
                final Long folderIdLong = cs.create(knowledgeSetFolder, ContentConstants.UNIQUE_NONE);

                ContentRoleMap roleMap = new ContentRoleMap();
                roleMap.setActorsInRole("administrators", "users", new String[]{username});
                // The group is resolved from the KNOWLEDGE_CHAT_ADMINISTRATORS system role's group
                // UUID through the extended group service fetched just above.
                roleMap.setActorsInRole("administrators","groups", new Long[]{egs.getGroup(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid()).getId()});
                cs.setRoleMap(folderIdLong,roleMap,false);

                // intValue narrows the Long id, so an id above Integer.MAX_VALUE would wrap to a
                // negative number.
                folderId.set(folderIdLong.intValue());
            } catch (InvalidGroupException e) {
                LOG.error("Unable to create Knowledge Set folder - SYSTEM_GROUP_ROLE_ENTERPRISE_COPILOT_ADMINISTRATORS does not exist", e);
                // Only the group failure is logged before rethrowing. Every caught checked
                // exception leaves the lambda as an unchecked IllegalStateException.
                throw new IllegalStateException("Unable to create Knowledge Set folder", e);
            } catch (
                    InvalidContentException | StorageLimitException | PrivilegeException |
                    InsufficientNameUniquenessException | DuplicateUuidException e) {
                throw new IllegalStateException("Unable to create Knowledge Set folder", e);
            }
        });

        // After the admin block completes, the holder carries the created folder id, returned as
        // an integer value.
        return Type.INTEGER.valueOf(folderId.get());

    }
}
