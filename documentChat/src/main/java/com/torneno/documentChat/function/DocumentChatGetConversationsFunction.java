/*
 * Returns the effective user's document chat conversations as a list of maps. The username and a
 * day count go to DocumentChatService.getConversations, and DocumentChatDataConverter turns each
 * persisted conversation into one map.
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
import com.torneno.documentchat.persistence.DocumentChatConversation;

import java.util.List;
import java.util.stream.Collectors;

public class DocumentChatGetConversationsFunction extends Function {
    private static final long serialVersionUID = 1;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetConversations");

    private final DocumentChatService documentChatService;

    private final DocumentChatDataConverter converter;

    public DocumentChatGetConversationsFunction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter) {

        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly one argument, the day count, which is passed on unchanged after intValue
        // conversion.
        check(value, 1, 1);
        int numberOfDaysRecent = value[0].intValue();

        String username = context.getEffectiveUsername();
        // An empty effective username short-circuits to an empty list without querying the
        // service.
        if (username.isEmpty()) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[]{});
        }
        List<DocumentChatConversation> conversations = documentChatService.getConversations(username, numberOfDaysRecent);
        // An empty result returns early with the same empty list the stream would produce, without
        // building a stream.
        if (conversations.isEmpty()) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[]{});
        }
        // Map order follows the order in which the service returned the conversations.
        return Type.LIST_OF_MAP.valueOf(
                conversations
                        .stream()
                        .map(converter::convertConversationToImDict)
                        .collect(Collectors.toList())
                        .toArray(new ImmutableDictionary[0]));
    }
}
