/*
 * Knowledge set lifecycle states whose toString prints the state name.
 */
package com.torneno.documentChat.models.documentChat;

public enum KnowledgeSetStatus {
    CREATING("CREATING"),
    ACTIVE("ACTIVE"),
    DELETING("DELETING"),
    UPDATING("UPDATING"),
    FAILED("FAILED"),
    UNKNOWN_TO_SDK_VERSION(null);

    private final String value;

    private KnowledgeSetStatus(String value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // For UNKNOWN_TO_SDK_VERSION the stored value is null, so this returns the text "null".
        return String.valueOf(this.value);
    }
}
