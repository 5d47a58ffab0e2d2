/*
 * Immutable query holding the query text, a list of knowledge set IDs and an AiAuditor.Feature
 * value; all three are set once in the constructor and exposed through getters.
 */
package com.torneno.documentChat.models.documentChat;

import com.appian.aiservices.audit.AiAuditor;

import java.util.List;

public class QueryRequest {
    private final AiAuditor.Feature feature;
    private final String query;
    private final List<String> knowledgeSetIds;

    public QueryRequest(AiAuditor.Feature feature, String query, List<String> knowledgeSetIds) {
        this.feature = feature;
        this.query = query;
        this.knowledgeSetIds = knowledgeSetIds;
    }


    public AiAuditor.Feature getFeature() {
        return feature;
    }


    public String getQuery() {
        return query;
    }


    public List<String> getKnowledgeSetIds() {
        return knowledgeSetIds;
    }
}
