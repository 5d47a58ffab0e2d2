/*
 * Holds a pre-signed upload URL together with its uuid; both are fixed when the object is built.
 */
package com.torneno.documentChat.models.documentChat;

public class PresignedUrl {
    private final String url;
    private final String uuid;

    public PresignedUrl(String url, String uuid) {
        this.url = url;
        this.uuid = uuid;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }
}
