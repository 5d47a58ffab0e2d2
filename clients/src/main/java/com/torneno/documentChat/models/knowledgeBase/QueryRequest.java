/*
 * Query request holding the query text, S3 paths to filter on and a query type string, with
 * value-based equality.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public class QueryRequest {
    private String query;
    private List<String> s3FilterPaths;
    private String queryType;

    public QueryRequest(String query, List<String> s3FilterPaths, String queryType) {
        this.query = query;
        this.s3FilterPaths = s3FilterPaths;
        this.queryType = queryType;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getS3FilterPaths() {
        return s3FilterPaths;
    }

    public String getQueryType() {
        return queryType;
    }

    /**
     * Query and query type are compared with equals, so a null in either field on this side
     * throws; filter paths match by reference or by list equality, which lets two null lists
     * match.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof QueryRequest &&
                this.query.equals(((QueryRequest) other).getQuery()) &&
                (this.s3FilterPaths == ((QueryRequest) other).getS3FilterPaths() ||
                        this.s3FilterPaths.equals(((QueryRequest) other).getS3FilterPaths())) &&
                this.queryType.equals(((QueryRequest) other).getQueryType());
    }
}
