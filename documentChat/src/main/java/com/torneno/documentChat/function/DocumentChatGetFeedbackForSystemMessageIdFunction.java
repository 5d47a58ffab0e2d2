/*
 * Looks up the feedback attached to one system message id and returns it as a single dictionary.
 * When the service finds none, it returns a typed null map. The service lookup and the conversion
 * are separate steps, so the null check has to sit between them, before the converter ever sees
 * the entity.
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
import com.torneno.documentchat.persistence.DocumentChatFeedback;

public class DocumentChatGetFeedbackForSystemMessageIdFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetFeedbackForSystemMessageId");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter documentChatDataConverter;

    public DocumentChatGetFeedbackForSystemMessageIdFunction(DocumentChatService documentChatService, DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.documentChatDataConverter = documentChatDataConverter;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The argument becomes a boxed Long id for the service call.
        Long systemMessageId = value[0].longValue();

        DocumentChatFeedback documentFeedback = documentChatService.getFeedbackForSystemMessageId(systemMessageId);

        if (documentFeedback != null) {
            return Type.MAP.valueOf(documentChatDataConverter.convertFeedbackToImDict(documentFeedback));
        }
        // Missing feedback yields a null value of the map type, not an empty dictionary and not a
        // Java null.
        return Type.MAP.nullValue();
    }
}
