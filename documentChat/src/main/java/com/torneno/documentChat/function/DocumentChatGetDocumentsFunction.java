/*
 * Reads the documents stored for one knowledge set id and returns them as a list of dictionaries,
 * one per document, in the order the service returns them. Each entity is converted by the shared
 * data converter. An empty result from the service gives an empty list.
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

import java.util.List;
import java.util.stream.Collectors;

public class DocumentChatGetDocumentsFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetDocuments");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    public DocumentChatGetDocumentsFunction(DocumentChatService documentChatService, DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The single argument is read as a numeric knowledge set id, not a UUID as in the status
        // functions, and passed straight to the service.
        long knowledgeSetId = value[0].longValue();

        List<DocumentChatDocument> documents = documentChatService.getDocumentsByKnowledgeSetId(knowledgeSetId);

        // toArray with a zero-length array lets the collected list size a typed
        // ImmutableDictionary array for the list-of-map type.
        return Type.LIST_OF_MAP.valueOf(documents.stream()
                .map(converter::convertDocumentToImDict)
                .collect(Collectors.toList())
                .toArray(new ImmutableDictionary[0]));
    }
}
