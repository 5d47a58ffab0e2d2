/*
 * Replaces the role map of a knowledge set and returns the updated set as a map. activate reads
 * the set id and an array of role-map records, then has DocumentChatService build a RoleMap and
 * apply it. It stamps the modification time and the current user's database id, saves the set, and
 * converts it with DocumentChatDataConverter. Any exception inside that sequence is logged and
 * turned into an error map instead of propagating.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.user.User;
import com.torneno.suiteapi.content.ContentService;

import java.sql.Timestamp;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatSetKnowledgeSetSecurityReaction implements ReactionFunction {

    private static final Logger logger = LoggerFactory.getLogger(DocumentChatSetKnowledgeSetSecurityReaction.class);

    /**
     * Key returned by getKey that identifies this reaction.
     */
    private static final String DOCUMENT_CHAT_SET_KNOWLEDGE_SET_SECURITY_REACTION =
        "document_chat_set_knowledge_set_security_reaction";

    private final DocumentChatService documentChatService;

    private final DocumentChatDataConverter converter;

    private final Supplier<ContentService> contentServiceSupplier;

    public DocumentChatSetKnowledgeSetSecurityReaction(DocumentChatService documentChatService,
                                                       DocumentChatDataConverter converter,
                                                       Supplier<ContentService> contentServiceSupplier) {
        this.documentChatService = documentChatService;
        this.converter = converter;
        this.contentServiceSupplier = contentServiceSupplier;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_SET_KNOWLEDGE_SET_SECURITY_REACTION;
    }

    @SuppressWarnings("squid:S1192") // string literals should not be duplicated
    @Override
    public Value activate(Value[] parameters) {
        // Exactly two parameters are required: the knowledge set id and the role-map records.
        ParameterCountException.check(parameters, 2, 2);

        Long knowledgeSetId = parameters[0].longValue();
        Value roleMapValue = parameters[1];
        // A null second parameter becomes an empty array, so buildRoleMap receives zero entries
        // rather than null.
        com.torneno.core.data.Record[] roleMapEntries =
            roleMapValue != null ? (com.torneno.core.data.Record[]) roleMapValue.getValue()
                : new com.torneno.core.data.Record[0];

        try {
            RoleMap roleMap = documentChatService.buildRoleMap(roleMapEntries);

            // setRoleMap returns the knowledge set entity. That entity is stamped and then passed
            // to updateKnowledgeSet, so the modification fields are saved with it.
            DocumentChatKnowledgeSet documentChatKnowledgeSet = documentChatService.setRoleMap(knowledgeSetId, roleMap);
            documentChatKnowledgeSet.setModifiedOn(new Timestamp(System.currentTimeMillis()));
            // The modifier is the security context's current user, cast to User for its RDBMS id.
            documentChatKnowledgeSet
                .setModifiedBy(((User) documentChatService.getSecurityContext().getUserRef()).getRdbmsId());
            documentChatService.updateKnowledgeSet(documentChatKnowledgeSet);

            ImmutableDictionary knowledgeSet = converter.convertKnowledgeSetToImDict(documentChatKnowledgeSet);
            return Type.MAP.valueOf(knowledgeSet);
        } catch (Exception e) {
            logger.error("Exception while setting the rolemap for knowledge set with id of " + knowledgeSetId, e);
            return Type.MAP.valueOf(ImmutableDictionary.of(
                "error", Type.STRING.valueOf("ROLE_MAP")));
        }
    }
}
