/*
 * Immutable response pairing a knowledge set ID with a list of DocumentStatus entries, each
 * holding a UUID, a DocStatus and an optional error message, both stored as passed to the
 * constructor.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;

public class GetDocumentsStatusSuccessResponse implements DocumentChatResponse {
    private final String knowledgeSetId;
    private final List<DocumentStatus> documentStatuses;


    public GetDocumentsStatusSuccessResponse(String knowledgeSetId, List<DocumentStatus> documentStatuses) {
        this.knowledgeSetId = knowledgeSetId;
        this.documentStatuses = documentStatuses;
    }


    public String getKnowledgeSetId() {
        return knowledgeSetId;
    }


    public List<DocumentStatus> getDocumentStatuses() {
        return documentStatuses;
    }
}
