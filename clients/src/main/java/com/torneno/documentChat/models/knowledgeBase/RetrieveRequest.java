/*
 * Immutable retrieval request holding query text, a search type string and MetadataFilter entries,
 * with equals and hashCode both built on these three fields.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;
import java.util.Objects;

public class RetrieveRequest {
    private final String query;
    private final String searchType;
    private final List<MetadataFilter> metadataFilters;

    public RetrieveRequest(String query, String searchType, List<MetadataFilter> metadataFilters) {
        this.query = query;
        this.searchType = searchType;
        this.metadataFilters = metadataFilters;
    }

    public String getQuery() {
        return query;
    }


    public String getSearchType() {
        return searchType;
    }


    public List<MetadataFilter> getMetadataFilters() {
        return metadataFilters;
    }


    @Override
    public boolean equals(Object other) {
        // Requires an exact class match, so a subclass instance never equals a plain
        // RetrieveRequest.
        if (other == null || getClass() != other.getClass()) return false;
        // Fields are compared with equals on this side, so a null field here throws
        // NullPointerException.
        return  query.equals(((RetrieveRequest) other).getQuery()) &&
                searchType.equals(((RetrieveRequest) other).getSearchType()) &&
                metadataFilters.equals(((RetrieveRequest) other).getMetadataFilters());
    }


    @Override
    public int hashCode() { return Objects.hash(query, searchType, metadataFilters); }
}
