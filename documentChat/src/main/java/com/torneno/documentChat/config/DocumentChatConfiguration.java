/*
 * Supplies the document chat module's numeric limits from the "conf.documentChat" resource bundle.
 * Each limit is read as a Long through the inherited getLong, with a built-in default passed
 * alongside the property name. Callers can use the typed getters directly, or go through
 * getConfigurationValue with a ConfigKey, which dispatches to the same getters.
 */
package com.torneno.documentChat.config;

import com.torneno.common.config.AbstractConfiguration;

public class DocumentChatConfiguration extends AbstractConfiguration {

    private static final String RESOURCE_BUNDLE = "conf.documentChat";

    public DocumentChatConfiguration() {
        super(RESOURCE_BUNDLE, true);
    }

    /**
     * Every ConfigKey constant has a case, so the null default is never reached for a non-null
     * key. A null key throws NullPointerException when the switch reads it.
     */
    public Long getConfigurationValue(DocumentChatConfiguration.ConfigKey configKey) {
        switch (configKey) {
            case MAX_KNOWLEDGE_SETS:
                return getMaxKnowledgeSets();
            case MAX_KNOWLEDGE_SET_SIZE:
                return getMaxKnowledgeSetSizeBytes();
            case MAX_DOCUMENT_SIZE:
                return getMaxDocumentSizeBytes();
            case MAX_CONVERSATION_RETENTION:
                return getMaxConversationRetentionDays();
            case MAX_FEEDBACK_RETENTION:
                return getMaxFeedbackRetentionDays();
            default:
                return null;
        }
    }

    public Long getMaxKnowledgeSets() { return getLong("maxKnowledgeSets", 20L); }

    /**
     * The default 104857600 is 100 × 1024 × 1024 bytes, ten times the per-document default below.
     */
    public Long getMaxKnowledgeSetSizeBytes() { return getLong("maxKnowledgeSetSizeBytes", 104857600L); }

    public Long getMaxDocumentSizeBytes() { return getLong("maxDocumentSizeBytes", 10485760L); }

    public Long getMaxConversationRetentionDays() { return getLong("maxConversationRetentionDays", 1825L); }

    public Long getMaxFeedbackRetentionDays() { return getLong("maxFeedbackRetentionDays", 1825L); }

    public enum ConfigKey {
        MAX_KNOWLEDGE_SETS("MAX_KNOWLEDGE_SETS"),
        MAX_KNOWLEDGE_SET_SIZE("MAX_KNOWLEDGE_SET_SIZE"),
        MAX_DOCUMENT_SIZE("MAX_DOCUMENT_SIZE"),
        MAX_CONVERSATION_RETENTION("MAX_CONVERSATION_RETENTION_IN_DAYS"),
        MAX_FEEDBACK_RETENTION("MAX_FEEDBACK_RETENTION_IN_DAYS");

        final String key;
        ConfigKey(String key) {
            this.key = key;
        }
    }
}
