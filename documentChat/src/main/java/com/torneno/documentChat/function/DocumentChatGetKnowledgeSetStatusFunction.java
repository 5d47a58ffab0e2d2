/*
 * Fetches one knowledge set from the remote document chat service by UUID and returns its status
 * as a string. A success response supplies the real status. Any other response, whatever its
 * cause, is reported as the FAILED knowledge set status rather than raised as an error.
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
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.GetKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.KnowledgeSetStatus;

public class DocumentChatGetKnowledgeSetStatusFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetKnowledgeSetStatus");

    private final DocumentChatRestClient documentChatRestClient;

    public DocumentChatGetKnowledgeSetStatusFunction(DocumentChatRestClient documentChatRestClient) {
        this.documentChatRestClient = documentChatRestClient;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The UUID is taken from the argument's string form.
        String knowledgeSetUuid = value[0].toString();

        DocumentChatResponse response = documentChatRestClient.getKnowledgeSet(knowledgeSetUuid);

        if (response instanceof GetKnowledgeSetSuccessResponse) {
            // The status enum is turned into text with toString, so the output matches the FAILED
            // fallback below in form.
            return Type.STRING.valueOf(((GetKnowledgeSetSuccessResponse) response).getKnowledgeSetStatus().toString());
        }
        // A non-success response and any unexpected response type both end here, giving the same
        // string as a set whose status is FAILED.
        return Type.STRING.valueOf(KnowledgeSetStatus.FAILED.toString());
    }
}
