/*
 * One page of a document listing: the object ids found and a token for the next page.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class GetDocumentsListSuccessResponse implements KnowledgeBaseFeatureResponse{
    private final List<String> documentObjectIds;
    private final String paginationToken;

    public GetDocumentsListSuccessResponse(List<String> documentObjectIds, String paginationToken) {
        this.documentObjectIds = documentObjectIds;
        this.paginationToken = paginationToken;
    }
    public List<String> getDocumentObjectIds() {
        return documentObjectIds;
    }
    /**
     * Can be passed back as the paginationToken argument of getDocumentsList to continue the
     * listing.
     */
    public String getPaginationToken(){
        return paginationToken;
    }
}
