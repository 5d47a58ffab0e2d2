/*
 * Immutable query result holding the answer text and a list of RetrievalResult passages, each with
 * text, a location and a nullable page number.
 */
package com.torneno.documentChat.models.documentChat;

import java.util.List;

public class QuerySuccessResponse implements DocumentChatResponse {
    private final String answer;
    private final List<RetrievalResult> retrievalResults;


    public QuerySuccessResponse(String answer, List<RetrievalResult> retrievalResults) {
        this.answer = answer;
        this.retrievalResults = retrievalResults;
    }


    public String getAnswer() {
        return answer;
    }


    public List<RetrievalResult> getRetrievalResults() {
        return retrievalResults;
    }
}
