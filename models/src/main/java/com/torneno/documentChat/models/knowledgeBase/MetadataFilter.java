/*
 * Describes one metadata condition passed to retrieve: a filter type, the metadata key it applies
 * to, and a list of values.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class MetadataFilter {
    /**
     * A free-form string that the constructor stores as given, with no check against a fixed set.
     */
    private final String filterType;
    private final String metadataKey;
    private final List<String> metadataValue;

    public MetadataFilter(String filterType, String metadataKey, List<String> metadataValue) {
        this.filterType = filterType;
        this.metadataKey = metadataKey;
        this.metadataValue = metadataValue;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getMetadataKey() {
        return metadataKey;
    }
    public List<String> getMetadataValue() {
        return metadataValue;
    }
}
