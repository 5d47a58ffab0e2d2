/*
 * Immutable processing status of one document, identified by UUID, with an optional error message
 * next to its DocStatus.
 */
package com.torneno.documentChat.models.documentChat;

public class DocumentStatus {
    private final DocStatus status;
    private final String errorMessage;
    private final String uuid;

    public DocumentStatus(String uuid, DocStatus status, String errorMessage) {
        this.uuid = uuid;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * Shorthand for statuses without an error; it leaves errorMessage null, so callers must handle
     * a null message.
     */
    public DocumentStatus(String uuid, DocStatus status) {
        this(uuid, status, null);
    }

    public DocStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getUuid() {
        return uuid;
    }
}
