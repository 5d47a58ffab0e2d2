/*
 * Exposes DocumentChatSystemKnowledgeBaseUuidProvider as a Spring bean, so any configuration that
 * imports this class can inject it.
 */
package com.torneno.documentChatTools;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DocumentChatToolsSpringConfig {
    @Bean
    public DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider() {
        return new DocumentChatSystemKnowledgeBaseUuidProvider();
    }
}
