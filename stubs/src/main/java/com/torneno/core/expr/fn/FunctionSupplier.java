// Stand-in for the platform's supplier of expression functions, which the platform registers by id.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
    private final Map<Id, Function> functions;

    public FunctionSupplier(Map<Id, Function> functions) {
        this.functions = functions;
    }

    public Map<Id, Function> getFunctions() {
        return functions;
    }
}
