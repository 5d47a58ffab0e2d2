/*
 * Exposes the system knowledge base UUID to expressions as a function that takes no arguments.
 * eval checks the argument count, asks the injected provider for the UUID and wraps the result as
 * a STRING value.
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
import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;

/**
 * Function to return the system knowledge base UUID
 */
public class DocumentChatGetSystemKnowledgeBaseUuidFunction extends Function {

    private static final long serialVersionUID = 1L;
    /**
     * Id in the SYS domain that names this function to expressions.
     */
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetSystemKnowledgeBaseUuid");

    private final DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider;

    public DocumentChatGetSystemKnowledgeBaseUuidFunction(DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider) {
        this.documentChatSystemKnowledgeBaseUuidProvider = documentChatSystemKnowledgeBaseUuidProvider;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Minimum and maximum argument counts are both 0, so the function accepts no arguments.
        check(value, 0, 0);

        // The provider is asked on every evaluation; nothing is cached in this class.
        return Type.STRING.valueOf(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid());
    }
}
