/*
 * Holds answer text plus the retrieval results behind it, with start and response times kept as
 * epoch milliseconds. Both times default to the construction instant, so latency stays near zero
 * until the caller sets them.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class QuerySuccessResponse implements KnowledgeBaseFeatureResponse{
    private final String answer;
    private final List<RetrievalResult> retrievalResults;
    private long startEpoch;
    private long responseEpoch;

    public QuerySuccessResponse(String answer, List<RetrievalResult> retrievalResults){
        this.answer = answer;
        this.retrievalResults = retrievalResults;
        // Each field reads Instant.now separately, so the two defaults can differ by a
        // millisecond.
        this.startEpoch = Instant.now().toEpochMilli();
        this.responseEpoch = Instant.now().toEpochMilli();
    }

    public String getAnswer(){
        return answer;
    }
    public List<RetrievalResult> getRetrievalResults(){
        return retrievalResults;
    }

    /**
     * Truncates to milliseconds, so any sub-millisecond precision of the given Instant is lost.
     */
    public void setStartTime(Instant startTime) {
        this.startEpoch = startTime.toEpochMilli();
    }

    public Instant getStartTime() {
        return Instant.ofEpochMilli(this.startEpoch);
    }

    public void setResponseTime(Instant responseTime) {
        this.responseEpoch = responseTime.toEpochMilli();
    }

    public Instant getResponseTime() {
        return Instant.ofEpochMilli(this.responseEpoch);
    }

    /**
     * Gives the response time minus the start time in whole milliseconds. For example, a start of
     * 1000 and a response of 1250 give 250. The result goes negative if the start is set after the
     * response.
     */
    public long getLatency() {
        return ChronoUnit.MILLIS.between(
            Instant.ofEpochMilli(this.startEpoch),
            Instant.ofEpochMilli(this.responseEpoch)
        );
    }
}
