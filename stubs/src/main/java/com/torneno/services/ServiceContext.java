// Stand-in for the platform's service context: who a platform service call is made for, and in which locale.
package com.torneno.services;

import java.util.Locale;

public class ServiceContext {
    private final String username;
    private final Locale locale;

    public ServiceContext(String username, Locale locale) {
        this.username = username;
        this.locale = locale;
    }

    public String getUsername() {
        return username;
    }

    public Locale getLocale() {
        return locale;
    }
}
