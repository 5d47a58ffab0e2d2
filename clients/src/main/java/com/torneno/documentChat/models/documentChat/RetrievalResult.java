/*
 * Immutable retrieved passage made of its text, a location string and a page number.
 */
package com.torneno.documentChat.models.documentChat;

public class RetrievalResult {
    private final String text;
    private final String location;
    /**
     * Boxed Integer, so it can be null where no page number is given; unboxing such a value throws
     * NullPointerException.
     */
    private final Integer pageNumber;

    public RetrievalResult(String text, String location, Integer pageNumber) {
        this.text = text;
        this.location = location;
        this.pageNumber = pageNumber;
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
}
