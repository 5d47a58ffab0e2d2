/*
 * Success response carrying a list of DocumentStatus entries. Each entry holds a state and an
 * optional error message.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class GetDocumentsStatusSuccessResponse implements KnowledgeBaseFeatureResponse {
    private final List<DocumentStatus> documentStatuses;

    public GetDocumentsStatusSuccessResponse(List<DocumentStatus> documentStatuses) {
        this.documentStatuses = documentStatuses;
    }

    public List<DocumentStatus> getDocumentStatuses() {
        return documentStatuses;
    }
}
