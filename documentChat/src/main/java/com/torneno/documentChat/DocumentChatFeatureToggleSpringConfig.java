package com.torneno.documentChat;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The cleanup job looks these keys up by literal string, so renaming a key here must be matched
 * there.
 */
@Configuration
public class DocumentChatFeatureToggleSpringConfig {
    /**
     * The main toggle for document chat.
     */
    @Bean
    public FeatureToggleDefinition documentChatFeatureToggle() {
        return new FeatureToggleDefinition("ae.document-chat.document-chat", false);
    }

    /**
     * Toggle for document chat feedback.
     **/
    @Bean
    public FeatureToggleDefinition documentChatFeedbackFeatureToggle() {
        // This toggle only gates feedback cleanup while the main document chat toggle is also on.
        return new FeatureToggleDefinition("ae.document-chat.feedback", true);
    }

    /**
     * Toggle for chatting against all documents of a knowledge set.
     */
    @Bean
    public FeatureToggleDefinition documentChatChatWithAllFeatureToggle() {
        return new FeatureToggleDefinition("ae.document-chat.chat-with-all", true);
    }

    /**
     * Toggle for the document chat metrics dashboard.
     */
    @Bean
    public FeatureToggleDefinition documentChatMetricsDashboardFeatureToggle() {
        return new FeatureToggleDefinition("ae.document-chat.metrics-dashboard", false);
    }
}
