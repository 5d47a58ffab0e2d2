/*
 * Saves a conversation described by a dictionary: it updates the conversation when the dictionary
 * carries an id and creates it otherwise. activate resolves the createdBy and modifiedBy user
 * names to database ids through the user service and converts the two datetimes with
 * DocumentChatDataConverter. These values fill one builder for both branches, and the service's
 * returned conversation is converted back into a map.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatConversation;
import com.torneno.security.user.User;

import java.sql.Timestamp;

public class DocumentChatWriteConversationReaction implements ReactionFunction {

    /**
     * Key returned by getKey that identifies this reaction.
     */
    private static final String DOCUMENT_CHAT_WRITE_CONVERSATION_REACTION =
        "document_chat_write_conversation_reaction";

    private final DocumentChatService documentChatService;

    private final DocumentChatDataConverter converter;

    public DocumentChatWriteConversationReaction(DocumentChatService documentChatService,
                                                 DocumentChatDataConverter converter) {
        this.documentChatService = documentChatService;
        this.converter = converter;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_WRITE_CONVERSATION_REACTION;
    }

    @SuppressWarnings("squid:S1192") // string literals should not be duplicated
    @Override
    public Value activate(Value[] parameters) {
        // Exactly one parameter is required: the conversation dictionary.
        ParameterCountException.check(parameters, 1, 1);

        ImmutableDictionary conversationDict = (ImmutableDictionary) parameters[0].getValue();
        // knowledgeSetId, createdBy, createdOn, modifiedBy and modifiedOn are read without a
        // presence check; only id is checked.
        Long knowledgeSetId = conversationDict.get("knowledgeSetId").longValue();

        // The audit users come from the dictionary by name, not from the security context.
        Long createdById =
            ((User) documentChatService.getUserService().getUserRef(conversationDict.get("createdBy").toString())).getRdbmsId();
        Timestamp createdOn = converter.convertDatetimeValueToTimestamp(conversationDict.get("createdOn"));

        Long modifiedById =
            ((User) documentChatService.getUserService().getUserRef(conversationDict.get("modifiedBy").toString())).getRdbmsId();
        Timestamp modifiedOn = converter.convertDatetimeValueToTimestamp(conversationDict.get("modifiedOn"));

        DocumentChatConversation.DocumentChatConversationBuilder conversationBuilder =
            DocumentChatConversation.builder()
                .setKnowledgeSetId(knowledgeSetId)
                .setCreatedBy(createdById)
                .setCreatedOn(createdOn)
                .setModifiedBy(modifiedById)
                .setModifiedOn(modifiedOn);

        // The presence of the id key, not its value, selects the update branch. For example, {id:
        // 42, ...} calls updateConversation with id 42, while a dictionary without id calls
        // createConversation, and the entity that call returns is what the caller receives.
        if (conversationDict.getFieldKeys().contains("id")) {
            DocumentChatConversation conversation =
                conversationBuilder.setId(conversationDict.get("id").longValue()).build();
            return Type.MAP.valueOf(converter
                .convertConversationToImDict(documentChatService.updateConversation(conversation)));
        } else {
            DocumentChatConversation conversation = conversationBuilder.build();
            return Type.MAP.valueOf(converter
                .convertConversationToImDict(documentChatService.createConversation(conversation)));
        }
    }
}
