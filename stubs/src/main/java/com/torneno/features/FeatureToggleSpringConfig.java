// Stand-in for the platform's feature toggle configuration: one client over every FeatureToggleDefinition bean.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FeatureToggleSpringConfig {
    @Bean
    public FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions) {
        return new FeatureToggleClient(definitions.orderedStream());
    }
}
