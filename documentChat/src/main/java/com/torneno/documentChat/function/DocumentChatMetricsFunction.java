/*
 * A zero-argument expression function under the SYS id documentChatMetrics. eval checks that no
 * arguments were given and returns the typed null of MAP.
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

public class DocumentChatMetricsFunction extends Function {

    private static final long serialVersionUID = 1L;

    public static final Id FN_ID = new Id(Domain.SYS, "documentChatMetrics");

    public DocumentChatMetricsFunction() {
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
        check(value, 0, 0);
        // The result is MAP's own null value, not a Java null, so callers still get a map-typed
        // value.
        return Type.MAP
            .nullValue();
    }
}
