package com.torneno.documentChatTools;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Provides the UUID of the site's system knowledge base, a site setting; null when unset.
 */
public class DocumentChatSystemKnowledgeBaseUuidProvider extends AbstractConfiguration {

    /**
     * The setting is looked up under this bundle with the key systemKnowledgeBaseUuid.
     */
    private static final String RESOURCE_BUNDLE = "conf.documentChat";

    public DocumentChatSystemKnowledgeBaseUuidProvider() {
        super(RESOURCE_BUNDLE, true);
    }

    public String getSystemKnowledgeBaseUuid() {
        return getString("systemKnowledgeBaseUuid", null);
    }
}
