// Stand-in for the platform's expression constants: booleans are the integers 1 and 0.
package com.torneno.core;

public final class Constants {
    public static final Integer BOOLEAN_TRUE = 1;
    public static final Integer BOOLEAN_FALSE = 0;

    private Constants() {
    }
}
