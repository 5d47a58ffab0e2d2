/*
 * Gives each metadata object a random UUID at construction, fixed for its lifetime.
 */
package com.torneno.documentChat.models;

import java.util.UUID;

public class S3ObjectMetadata {
    private final UUID uuid;

    public S3ObjectMetadata() {
        this.uuid = UUID.randomUUID();
    }
    public UUID getUuid(){
        return uuid;
    }
}
