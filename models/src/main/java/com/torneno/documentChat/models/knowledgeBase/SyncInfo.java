/*
 * Snapshot of one sync run: its id, a status string, an update time and the counts of documents in
 * each state.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class SyncInfo {
    /**
     * Status values as strings. The constructor stores status as given, without checking it
     * against these.
     */
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";

    private final String syncId;
    private final String status;
    /**
     * These boxed fields may be null. Unboxing a null one into an int or long throws
     * NullPointerException, so check before doing arithmetic with the counts.
     */
    private final Long updateTime;
    private final Integer successCount;
    private final Integer inProgressCount;
    private final Integer failedCount;
    public SyncInfo(String syncId, String status, Long updateTime, Integer successCount, Integer inProgressCount, Integer failedCount){
        this.syncId = syncId;
        this.status = status;
        this.updateTime = updateTime;
        this.successCount = successCount;
        this.inProgressCount = inProgressCount;
        this.failedCount = failedCount;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getStatus() {
        return status;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public Integer getInProgressCount() {
        return inProgressCount;
    }
    public Integer getFailedCount() {
        return failedCount;
    }

}
