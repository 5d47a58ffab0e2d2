/*
 * Asks the remote document chat service for the processing status of the given documents in a
 * knowledge set. It returns a dictionary that maps each document UUID to its status text. The type
 * of the REST client's response sets the output. A success response supplies one entry per status
 * it lists. Any other response marks every requested UUID as failed, so the caller gets strings
 * rather than an error.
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
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.models.documentChat.DocStatus;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.GetDocumentsStatusSuccessResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentChatGetDocumentStatusFunction extends Function {

    private static final long serialVersionUID = 1L;
    /**
     * Identifier in the SYS domain under which expressions refer to this function.
     */
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetDocumentStatus");

    private final DocumentChatRestClient documentChatRestClient;

    public DocumentChatGetDocumentStatusFunction(DocumentChatRestClient documentChatRestClient) {
        this.documentChatRestClient = documentChatRestClient;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // The argument count is checked against two before any index is read, and value[1] below
        // relies on that.
        check(value, 2, 2);

        String knowledgeSetUuid = value[0].toString();
        // The second argument must hold a String array, or the cast throws ClassCastException. The
        // list is a fixed-size view of that array.
        List<String> documentUuids = Arrays.asList((String[]) value[1].getValue());

        DocumentChatResponse response = documentChatRestClient.getDocumentStatus(knowledgeSetUuid, documentUuids);

        Map<String, Value> output = new HashMap<>();
        // On success only the UUIDs the service reports appear in the output. A requested UUID
        // missing from the response gets no key, and a repeated UUID keeps the last status put.
        if (response instanceof GetDocumentsStatusSuccessResponse) {
            ((GetDocumentsStatusSuccessResponse) response).getDocumentStatuses()
                    .stream()
                    .forEach(documentStatus -> output.put(documentStatus.getUuid()
                            , Type.STRING.valueOf(documentStatus.getStatus().toString())));
        } else {
            // Example: for requested UUIDs a and b, any non-success response yields a and b both
            // mapped to the FAILED document status string.
            documentUuids.stream().forEach(uuid -> output.put(uuid, Type.STRING.valueOf(DocStatus.FAILED.toString())));
        }

        return Type.MAP.valueOf(ImmutableDictionary.of(output));
    }
}
