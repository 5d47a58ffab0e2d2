/*
 * Success response wrapping a SyncInfo snapshot of one sync, with its status and document counts.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class GetIndexStatusSuccessResponse implements KnowledgeBaseFeatureResponse{
    private final SyncInfo syncInfo;
    public GetIndexStatusSuccessResponse(SyncInfo syncInfo){
        this.syncInfo = syncInfo;

    }
    public SyncInfo getSyncInfo(){
        return syncInfo;

    }

}
