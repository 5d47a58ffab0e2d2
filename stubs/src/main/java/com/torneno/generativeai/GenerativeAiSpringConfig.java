// Stand-in for the platform's generative-AI configuration: the service client and the AI audit log.
package com.torneno.generativeai;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.generativeai.api.GenerativeAiClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GenerativeAiSpringConfig {
    @Bean
    public GenerativeAiClient generativeAiClient() {
        return new GenerativeAiClient();
    }

    @Bean
    public AiAuditor aiAuditor() {
        return new AiAuditor();
    }
}
