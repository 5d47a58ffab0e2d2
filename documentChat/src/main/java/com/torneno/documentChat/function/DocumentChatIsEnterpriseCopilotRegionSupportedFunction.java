/*
 * Tells expressions whether the enterprise copilot region is supported. eval takes no arguments,
 * asks the injected DocumentChatService, and maps its Java boolean onto the platform's
 * BOOLEAN_TRUE or BOOLEAN_FALSE constant before wrapping it as a BOOLEAN value. The service is
 * supplied once through the constructor and reused for every evaluation.
 */
package com.torneno.documentChat.function;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.DocumentChatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatIsEnterpriseCopilotRegionSupportedFunction extends Function {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatIsEnterpriseCopilotRegionSupportedFunction.class);

    private static final long serialVersionUID = 1L;

    public static final Id FN_ID = new Id(Domain.SYS, "documentChatIsEnterpriseCopilotRegionSupported");

    private final DocumentChatService documentChatService;

    public DocumentChatIsEnterpriseCopilotRegionSupportedFunction(DocumentChatService documentChatService) {
        this.documentChatService = documentChatService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
        // Both bounds are 0, so any argument is rejected before the service is consulted.
        check(value, 0, 0);
        // The ternary picks a platform constant instead of passing the Java boolean straight to
        // valueOf.
        return Type.BOOLEAN.valueOf(documentChatService.isEnterpriseCopilotRegionSupported() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }
}
