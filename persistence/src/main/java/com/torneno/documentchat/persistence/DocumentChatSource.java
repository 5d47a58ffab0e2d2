/*
 * Persistent passage given as support for a system message: the message it belongs to, the
 * document it came from and the passage text, with who created it and when. Rows are built with
 * the nested builder, the database generates the id, and the creation time is kept as epoch
 * milliseconds.
 */
package com.torneno.documentchat.persistence;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A source of a system message: a passage of a knowledge set document.
 */
@Entity
public class DocumentChatSource {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Id of the message this passage supports; the DAO test lists sources by this value.
     */
    private Long messageId;
    private Long documentId;
    /**
     * Widened from the default 255-character column so whole passages fit.
     */
    @Column(length = 65535)
    private String sourceText;
    private Long createdBy;
    private long createdOnLong;

    public static DocumentChatSourceBuilder builder() {
        return new DocumentChatSourceBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMessageId() {
        return messageId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public String getSourceText() {
        return sourceText;
    }

    public static class DocumentChatSourceBuilder {
        private final DocumentChatSource source = new DocumentChatSource();

        public DocumentChatSourceBuilder setMessageId(Long messageId) {
            source.messageId = messageId;
            return this;
        }

        public DocumentChatSourceBuilder setDocumentId(Long documentId) {
            source.documentId = documentId;
            return this;
        }

        public DocumentChatSourceBuilder setSourceText(String sourceText) {
            source.sourceText = sourceText;
            return this;
        }

        public DocumentChatSourceBuilder setCreatedBy(Long createdBy) {
            source.createdBy = createdBy;
            return this;
        }

        /**
         * createdOn must not be null, since its getTime is read immediately.
         */
        public DocumentChatSourceBuilder setCreatedOn(Timestamp createdOn) {
            source.createdOnLong = createdOn.getTime();
            return this;
        }

        /**
         * Returns the one instance the setters wrote to; calling build again yields the same
         * object.
         */
        public DocumentChatSource build() {
            return source;
        }
    }
}
