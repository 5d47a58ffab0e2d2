// Stand-in for the platform's AI-skill configuration beans.
package com.torneno.object.remote.aiskill;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AiSkillSpringConfig {
    @Bean
    public AiSkillConfiguration aiSkillConfiguration() {
        return new AiSkillConfiguration();
    }
}
