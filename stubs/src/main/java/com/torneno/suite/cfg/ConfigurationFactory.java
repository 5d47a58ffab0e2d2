// Stand-in for the platform's configuration factory: one instance of each configuration class.
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationFactory {
    private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

    private ConfigurationFactory() {
    }

    public static Object getConfiguration(Class<?> configurationClass) {
        return CONFIGURATIONS.computeIfAbsent(configurationClass, type -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create configuration " + type.getName(), e);
            }
        });
    }
}
