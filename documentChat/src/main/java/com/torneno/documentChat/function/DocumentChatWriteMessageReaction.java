/*
 * Reaction function that stores one chat message and any source snippets attached to it, then
 * returns both as dictionaries. The message is inserted first. Each source dictionary is then
 * resolved and inserted with that message's id, in input order. The output always holds a message
 * entry and a sources list, which is empty when the input has none.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatMessage;
import com.torneno.documentchat.persistence.DocumentChatSource;
import com.torneno.security.user.User;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DocumentChatWriteMessageReaction implements ReactionFunction {
    private static final String DOCUMENT_CHAT_WRITE_MESSAGE_REACTION = "document_chat_write_message_reaction";

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    /**
     * The same key is used to read sources from the input and to name them in the output.
     */
    private static final String SOURCES_ID = "sources";

    public DocumentChatWriteMessageReaction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_WRITE_MESSAGE_REACTION;
    }

    @Override
    public Value activate(Value[] inputs) {
        // Exactly one input: the message dictionary with conversationId, messageText, roleId,
        // createdBy, createdOn and an optional sources array.
        ParameterCountException.check(inputs, 1, 1);

        ImmutableDictionary messageDict = (ImmutableDictionary) inputs[0].getValue();

        Long conversationId = messageDict.get("conversationId").longValue();
        String messageText = messageDict.get("messageText").toString();
        Long roleId = messageDict.get("roleId").longValue();
        // createdBy is resolved through the user service to the user's numeric database id.
        Long createdById = ((User) documentChatService.getUserService()
                .getUserRef(messageDict.get("createdBy").toString())).getRdbmsId();
        Timestamp createdOn = converter.convertDatetimeValueToTimestamp(messageDict.get("createdOn"));

        DocumentChatMessage message = DocumentChatMessage.builder()
                .setConversationId(conversationId)
                .setMessageText(messageText)
                .setRoleId(roleId)
                .setCreatedBy(createdById)
                .setCreatedOn(createdOn)
                .build();

        // The message must be stored before its sources, because each source links to the message
        // id.
        Value messageValue = Type.MAP.valueOf(converter.convertMessageToImDict(
                documentChatService.createMessage(message)));
        Map<String, Value> output = new HashMap<>();
        output.put("message", messageValue);


        // A missing sources key and an empty array both lead to the empty list in the else branch.
        if (messageDict.containsKey(SOURCES_ID) &&
                ((ImmutableDictionary[]) messageDict.get(SOURCES_ID).getValue()).length != 0) {
            ImmutableDictionary[] sourcesDicts = (ImmutableDictionary[]) messageDict.get(SOURCES_ID).getValue();
            ImmutableDictionary[] outputSourcesDicts = new ImmutableDictionary[sourcesDicts.length];

            for (int i = 0; i < sourcesDicts.length; i++) {
                // The id is read from the object handed to createMessage, not from its return
                // value, so the link depends on that object carrying the generated id.
                Long messageIdSource = message.getId();
                Long documentIdSource = sourcesDicts[i].get("documentId").longValue();
                String textSource = sourcesDicts[i].get("sourceText").toString();
                Long createdByIdSource = ((User) documentChatService.getUserService()
                        .getUserRef(sourcesDicts[i].get("createdBy").toString())).getRdbmsId();
                Timestamp createdOnSource = converter.convertDatetimeValueToTimestamp(
                        sourcesDicts[i].get("createdOn"));

                DocumentChatSource source = DocumentChatSource.builder()
                        .setMessageId(messageIdSource)
                        .setSourceText(textSource)
                        .setCreatedBy(createdByIdSource)
                        .setCreatedOn(createdOnSource)
                        .setDocumentId(documentIdSource)
                        .build();
                // Output order matches input order: result i comes from source i.
                outputSourcesDicts[i] = converter.convertSourceToImDict(documentChatService.createSource(source));
            }

            output.put(SOURCES_ID, Type.LIST_OF_MAP.valueOf(outputSourcesDicts));
        } else {
            output.put(SOURCES_ID, Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]));
        }

        return Type.MAP.valueOf(ImmutableDictionary.of(output));
    }
}
