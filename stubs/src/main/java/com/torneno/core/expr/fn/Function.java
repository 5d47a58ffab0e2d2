// Stand-in for the platform's expression function.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * check throws ParameterCountException when the argument count falls outside min to max.
 */
public abstract class Function implements Serializable {
    public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException;

    protected void check(Value[] values, int min, int max) {
        ParameterCountException.check(values, min, max);
    }
}
