/*
 * Two query modes whose toString gives a stored string; ZERO_SETUP maps to "EXTERNAL_SOURCES"
 * rather than its own name.
 */
package com.torneno.documentChat.models.knowledgeBase;

public enum QueryType {
    KNOWLEDGE_BASE("KNOWLEDGE_BASE"),
    ZERO_SETUP("EXTERNAL_SOURCES");

    private final String retrieveAndGenerateType;

    QueryType(String retrieveAndGenerateType) {
        this.retrieveAndGenerateType = retrieveAndGenerateType;
    }


    @Override
    public String toString() {
        return retrieveAndGenerateType;
    }
}
