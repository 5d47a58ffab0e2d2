package com.torneno.documentChat.models.knowledgeBase;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class RetrieveSuccessResponse implements KnowledgeBaseFeatureResponse{
    private final List<RetrievalResult> retrievalResults;
    private long startEpoch;
    private long responseEpoch;

    public RetrieveSuccessResponse(List<RetrievalResult> retrievalResults) {
        this.retrievalResults = retrievalResults;
        this.startEpoch = Instant.now().getEpochSecond();
        this.responseEpoch = Instant.now().getEpochSecond();
    }
    public List<RetrievalResult> getRetrievalResults(){
        return retrievalResults;
    }

    public void setStartTime(Instant startTime) {
        this.startEpoch = startTime.getEpochSecond();
    }

    public Instant getStartTime() {
        return Instant.ofEpochSecond(this.startEpoch);
    }

    public void setResponseTime(Instant responseTime) {
        this.responseEpoch = responseTime.getEpochSecond();
    }

    public Instant getResponseTime() {
        return Instant.ofEpochSecond(this.responseEpoch);
    }

    public long getLatency() {
        return ChronoUnit.MILLIS.between(
            Instant.ofEpochSecond(this.startEpoch),
            Instant.ofEpochSecond(this.responseEpoch)
        );
    }
}
