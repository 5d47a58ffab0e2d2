// Stand-in for the platform's expression context: who evaluates, in which locale.
package com.torneno.core.expr;

import java.util.Locale;

public class AppianScriptContext {
    private final String effectiveUsername;
    private final Locale locale;

    public AppianScriptContext(String effectiveUsername, Locale locale) {
        this.effectiveUsername = effectiveUsername;
        this.locale = locale;
    }

    public String getEffectiveUsername() {
        return effectiveUsername;
    }

    public Locale getLocale() {
        return locale;
    }
}
