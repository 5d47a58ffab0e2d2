// Stand-in for the platform's configuration base: a setting is the system property "<bundle>.<key>", else the
// resource bundle's value when the bundle is present, else the default.
package com.torneno.common.config;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractConfiguration {
    private final String resourceBundleName;
    private final boolean optional;

    protected AbstractConfiguration(String resourceBundleName, boolean optional) {
        this.resourceBundleName = resourceBundleName;
        this.optional = optional;
    }

    protected String getString(String key, String defaultValue) {
        String setting = System.getProperty(resourceBundleName + "." + key);
        if (setting != null) {
            return setting;
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(resourceBundleName);
            return bundle.containsKey(key) ? bundle.getString(key) : defaultValue;
        } catch (MissingResourceException e) {
            if (optional) {
                return defaultValue;
            }
            throw e;
        }
    }

    protected Long getLong(String key, Long defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Long.valueOf(value.trim());
    }
}
