/*
 * Persistent link between a platform document, its uuid in the AI service and the knowledge set it
 * was uploaded to, with who uploaded it and when. The upload time is stored as epoch milliseconds
 * and rebuilt as a Timestamp on read. Rows are assembled with the nested builder, which has no id
 * setter because the database assigns the id.
 */
package com.torneno.documentchat.persistence;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A document of a knowledge set: the platform document and its uuid in the AI service.
 */
@Entity
public class DocumentChatDocument {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long documentId;
    private String documentUuid;
    private Long knowledgeSetId;
    private Long uploadedBy;
    /**
     * Epoch milliseconds; 0 when never set, which getUploadedOn reports as the epoch.
     */
    private long uploadedOnLong;

    public static DocumentChatDocumentBuilder builder() {
        return new DocumentChatDocumentBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public String getDocumentUuid() {
        return documentUuid;
    }

    public Long getKnowledgeSetId() {
        return knowledgeSetId;
    }

    public Long getUploadedBy() {
        return uploadedBy;
    }

    public Timestamp getUploadedOn() {
        // Builds a new Timestamp per call, so callers cannot change the stored time through it.
        return new Timestamp(uploadedOnLong);
    }

    public static class DocumentChatDocumentBuilder {
        private final DocumentChatDocument document = new DocumentChatDocument();

        public DocumentChatDocumentBuilder setDocumentId(Long documentId) {
            document.documentId = documentId;
            return this;
        }

        public DocumentChatDocumentBuilder setDocumentUuid(String documentUuid) {
            document.documentUuid = documentUuid;
            return this;
        }

        public DocumentChatDocumentBuilder setKnowledgeSetId(Long knowledgeSetId) {
            document.knowledgeSetId = knowledgeSetId;
            return this;
        }

        public DocumentChatDocumentBuilder setUploadedBy(Long uploadedBy) {
            document.uploadedBy = uploadedBy;
            return this;
        }

        /**
         * uploadedOn must not be null, since its getTime is read at once.
         */
        public DocumentChatDocumentBuilder setUploadedOn(Timestamp uploadedOn) {
            document.uploadedOnLong = uploadedOn.getTime();
            return this;
        }

        /**
         * Returns the single instance the setters wrote to, not a copy.
         */
        public DocumentChatDocument build() {
            return document;
        }
    }
}
