/*
 * Holds one retrieved item: its text, location, page number, score and a string-keyed metadata
 * map. Equality and hashing cover all five fields, so results with the same values act as one
 * member in sets or as one key in maps.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.Map;
import java.util.Objects;

public class RetrievalResult {
    /**
     * Keys that can be looked up in the metadata map. Nothing in this class guarantees that they
     * are present, so lookups may return null.
     */
    public static final String RECORD_IDENTIFIER = "recordIdentifier";
    public static final String RECORD_TYPE_UUID = "recordTypeUuid";
    public static final String RECORD_FIELD_UUID = "recordFieldUuid";


    private final String text;
    private final String location;
    /**
     * Boxed types allow null when no page or score was given.
     */
    private final Integer pageNumber;
    private final Double score;
    private final Map<String, String> metadata;

    public RetrievalResult(String text, String location, Integer pageNumber, Double score, Map<String, String> metadata) {
        this.text = text;
        this.location = location;
        this.pageNumber = pageNumber;
        this.score = score;
        this.metadata = metadata;
    }
    public String getText() {
        return text;
    }
    public String getLocation() {
        return location;
    }
    public Integer getPageNumber() {
        return pageNumber;
    } 
    public Double getScore() {
        return score;
    }
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Prints all five fields, including the full text, so the output can be long.
     */
    @Override
    public String toString() {
        return "RetrievalResult{" +
                "text='" + text + '\'' +
                ", location='" + location + '\'' +
                ", pageNumber=" + pageNumber +
                ", score=" + score +
                ", metadata=" + metadata +
                '}';
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a plain
     * RetrievalResult. Objects.equals treats two null fields as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        RetrievalResult other = (RetrievalResult) obj;
        return Objects.equals(this.text, other.text) &&
               Objects.equals(this.location, other.location) &&
               Objects.equals(this.pageNumber, other.pageNumber) &&
               Objects.equals(this.score, other.score) &&
               Objects.equals(this.metadata, other.metadata);
    }

    /**
     * Hashes the same five fields as equals, keeping the hashes of equal objects equal, as HashMap
     * and HashSet require.
     */
    @Override
    public int hashCode() {
        return Objects.hash(text, location, pageNumber, score, metadata);
    }
}
