// Stand-in for the platform's error for a call with the wrong number of arguments.
package com.torneno.core.expr.exceptions;

public class ParameterCountException extends IllegalArgumentException {
    public ParameterCountException(String message) {
        super(message);
    }

    public static void check(Object[] parameters, int min, int max) {
        int count = parameters == null ? 0 : parameters.length;
        if (count < min || count > max) {
            throw new ParameterCountException(String.format("Expected %d to %d parameters but got %d", min, max, count));
        }
    }
}
