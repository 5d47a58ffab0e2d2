/*
 * Returns every message of a conversation as a list of dictionaries, each extended with the
 * sources cited for it. eval fetches the messages, then runs getMessageWithSources once per
 * message. That method loads the message's sources, looks up the document behind each source, and
 * appends a sources list to the converter's map. The service is therefore called 1 + m + s times
 * for m messages with s sources in total.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatMessage;
import com.torneno.documentchat.persistence.DocumentChatSource;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentChatGetMessagesByConversationIdFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetMessagesByConversationId");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    public DocumentChatGetMessagesByConversationIdFunction(DocumentChatService documentChatService, DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        Long conversationId = value[0].longValue();

        List<DocumentChatMessage> messageList = documentChatService.getMessagesByConversationId(conversationId);

        return Type.LIST_OF_MAP.valueOf(messageList.stream()
                .map(this::getMessageWithSources)
                .collect(Collectors.toList())
                .toArray(new ImmutableDictionary[0]));
    }

    /**
     * The converter's map must be mutable, since the sources entry is added to it before it is
     * frozen into an ImmutableDictionary.
     */
    public ImmutableDictionary getMessageWithSources(DocumentChatMessage message) {
        // Sources are looked up by the message's own id.
        List<DocumentChatSource> sources = documentChatService.getSourcesByMessageId(message.getId());
        Map<String, Value> messageMap = converter.convertMessageToMap(message);
        messageMap.put("sources", Type.LIST_OF_MAP.valueOf(sources.stream()
                .map(source -> {
                    // The document may be null. Then documentId, appianDocumentId and
                    // knowledgeSetId are all null values, while sourceText is still filled from
                    // the source.
                    DocumentChatDocument document = documentChatService.getDocument(source.getDocumentId());
                    // The Long ids are narrowed with intValue() to fit the INTEGER type.
                    return ImmutableDictionary.of(
                            "sourceText", Type.STRING.valueOf(source.getSourceText())
                            , "documentId", Type.INTEGER.valueOf(document == null ? null : document.getId().intValue())
                            , "appianDocumentId", Type.INTEGER.valueOf(document == null ? null : document.getDocumentId().intValue())
                            , "knowledgeSetId", Type.INTEGER.valueOf(document == null ? null : document.getKnowledgeSetId().intValue())
                    );
                })
                .collect(Collectors.toList())
                .toArray(new ImmutableDictionary[0]))
        );
        // The sources key replaces any same-named key the converter produced, because put
        // overwrites.
        return ImmutableDictionary.of(messageMap);
    }
}
