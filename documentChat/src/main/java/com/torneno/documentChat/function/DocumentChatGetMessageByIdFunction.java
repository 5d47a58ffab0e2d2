/*
 * Loads one chat message by numeric id and returns it as a dictionary built by the shared
 * converter. When the service returns no message, it gives a typed null map instead. It follows
 * the same lookup, null check and conversion pattern as the feedback lookup by system message id.
 */
package com.torneno.documentChat.function;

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
import com.torneno.documentchat.persistence.DocumentChatMessage;

public class DocumentChatGetMessageByIdFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetMessageById");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter documentChatDataConverter;

    public DocumentChatGetMessageByIdFunction(DocumentChatService documentChatService, DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.documentChatDataConverter = documentChatDataConverter;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // Read as a primitive long, unlike the boxed Long used by the conversation-based
        // functions.
        long messageId = value[0].longValue();

        DocumentChatMessage documentMessage = documentChatService.getMessage(messageId);

        if(documentMessage != null) {
            return Type.MAP.valueOf(documentChatDataConverter.convertMessageToImDict(documentMessage));
        }
        // A missing message yields a null value of the map type, not an empty dictionary.
        return Type.MAP.nullValue();
    }
}
