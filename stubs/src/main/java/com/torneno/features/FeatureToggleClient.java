// Stand-in for the platform's feature toggles: a toggle is on when the system property of its name says "true",
// else as its definition's default (off when undeclared).
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeatureToggleClient {
    private final Map<String, Boolean> defaults;

    public FeatureToggleClient(Stream<FeatureToggleDefinition> definitions) {
        this.defaults = definitions.collect(Collectors.toMap(FeatureToggleDefinition::getName, FeatureToggleDefinition::getDefaultValue));
    }

    public boolean isFeatureEnabled(String name) {
        String setting = System.getProperty(name);
        return setting != null ? Boolean.parseBoolean(setting) : defaults.getOrDefault(name, false);
    }
}
