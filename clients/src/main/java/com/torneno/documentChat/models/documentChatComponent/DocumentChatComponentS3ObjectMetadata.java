/*
 * S3 object metadata extended with a knowledge base UUID, a document ID and version, and a
 * creation timestamp. The two constructors differ only in whether the knowledge base UUID is
 * supplied, and the getters expose each field.
 */
package com.torneno.documentChat.models.documentChatComponent;

import com.torneno.documentChat.models.S3ObjectMetadata;

import java.sql.Timestamp;

public class DocumentChatComponentS3ObjectMetadata extends S3ObjectMetadata {
    private String knowledgeBaseUuid;
    private Long documentId;
    private Long documentVersion;
    private Timestamp createdOn;

    public DocumentChatComponentS3ObjectMetadata(
            String knowledgeBaseUuid,
            Long documentId,
            Long documentVersion,
            Timestamp createdOn) {
        this.knowledgeBaseUuid = knowledgeBaseUuid;
        this.documentId = documentId;
        this.documentVersion = documentVersion;
        this.createdOn = createdOn;
    }

    /**
     * Leaves knowledgeBaseUuid null, so getKnowledgeBaseUuid returns null for objects built this
     * way.
     */
    public DocumentChatComponentS3ObjectMetadata(
            Long documentId,
            Long documentVersion,
            Timestamp createdOn) {
        this.documentId = documentId;
        this.documentVersion = documentVersion;
        this.createdOn = createdOn;
    }

    public String getKnowledgeBaseUuid() {
        return knowledgeBaseUuid;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public Long getDocumentVersion() {
        return documentVersion;
    }

    public Timestamp getCreatedOn() {
        return createdOn;
    }
}
