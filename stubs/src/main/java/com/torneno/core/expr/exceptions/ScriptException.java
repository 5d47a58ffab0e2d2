// Stand-in for the platform's expression evaluation error.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
