/*
 * Persistent feedback row: a rating and free text. It is tied either to a user question and a
 * system answer within a knowledge set, or, when it has no knowledge set, to the site as a whole.
 * The creation time is stored as epoch milliseconds and read back as a Timestamp. Rows are
 * assembled with the nested builder, and the database assigns the id.
 */
package com.torneno.documentchat.persistence;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Feedback on a system message of a knowledge set, or site feedback (no knowledge set).
 */
@Entity
public class DocumentChatFeedback {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Null marks site feedback; the DAO test expects the site feedback query to return only rows
     * without a knowledge set.
     */
    private Long knowledgeSetId;
    /**
     * Ids of the question and answer this feedback belongs to. The DAO test leaves both null for
     * site feedback and for one knowledge set row.
     */
    private Long userMessageId;
    private Long systemMessageId;
    /**
     * The tests store -1, 0 and 1 here.
     */
    private Long rating;
    /**
     * Widened from the default 255-character column so long free text fits.
     */
    @Column(length = 65535)
    private String feedback;
    private Long createdBy;
    private long createdOnLong;

    public static DocumentChatFeedbackBuilder builder() {
        return new DocumentChatFeedbackBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getKnowledgeSetId() {
        return knowledgeSetId;
    }

    public Long getUserMessageId() {
        return userMessageId;
    }

    public Long getSystemMessageId() {
        return systemMessageId;
    }

    public Long getRating() {
        return rating;
    }

    public String getFeedback() {
        return feedback;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Timestamp getCreatedOn() {
        // Builds a fresh Timestamp on each call; returns the epoch if the creation time was never
        // set.
        return new Timestamp(createdOnLong);
    }

    public static class DocumentChatFeedbackBuilder {
        private final DocumentChatFeedback documentChatFeedback = new DocumentChatFeedback();

        public DocumentChatFeedbackBuilder setKnowledgeSetId(Long knowledgeSetId) {
            documentChatFeedback.knowledgeSetId = knowledgeSetId;
            return this;
        }

        public DocumentChatFeedbackBuilder setUserMessageId(Long userMessageId) {
            documentChatFeedback.userMessageId = userMessageId;
            return this;
        }

        public DocumentChatFeedbackBuilder setSystemMessageId(Long systemMessageId) {
            documentChatFeedback.systemMessageId = systemMessageId;
            return this;
        }

        public DocumentChatFeedbackBuilder setRating(Long rating) {
            documentChatFeedback.rating = rating;
            return this;
        }

        public DocumentChatFeedbackBuilder setFeedback(String feedback) {
            documentChatFeedback.feedback = feedback;
            return this;
        }

        public DocumentChatFeedbackBuilder setCreatedBy(Long createdBy) {
            documentChatFeedback.createdBy = createdBy;
            return this;
        }

        /**
         * createdOn must not be null, as getTime is read from it.
         */
        public DocumentChatFeedbackBuilder setCreatedOn(Timestamp createdOn) {
            documentChatFeedback.createdOnLong = createdOn.getTime();
            return this;
        }

        public DocumentChatFeedback build() {
            return documentChatFeedback;
        }
    }
}
