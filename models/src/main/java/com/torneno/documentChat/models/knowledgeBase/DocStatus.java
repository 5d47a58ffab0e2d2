/*
 * Three document processing states, each carrying a readable label.
 */
package com.torneno.documentChat.models.knowledgeBase;

public enum DocStatus {
    SUCCESS("Success"),
    IN_PROGRESS("In Progress"),
    FAILED("Failed");

    private final String status;

    DocStatus(String status) {
        this.status = status;
    }

    /**
     * Prints the label, so IN_PROGRESS shows as "In Progress".
     */
    @Override
    public String toString() {
        return status;
    }
}
