/*
 * Persistent record of one conversation: the knowledge set it is held with, who created it and
 * when, and who last changed it and when. Times are kept as epoch milliseconds in long fields and
 * turned into Timestamp objects at the edges. Instances are put together with the nested builder
 * and then handed to a DAO.
 */
package com.torneno.documentchat.persistence;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A user's conversation with a knowledge set.
 */
@Entity
public class DocumentChatConversation {
    /**
     * The database fills this on insert, so a new conversation is built without an id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long knowledgeSetId;
    private Long createdBy;
    /**
     * Epoch milliseconds; if never set it stays 0, and getCreatedOn then returns the epoch.
     */
    private long createdOnLong;
    private Long modifiedBy;
    private long modifiedOnLong;

    public static DocumentChatConversationBuilder builder() {
        return new DocumentChatConversationBuilder();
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

    public Long getCreatedBy() {
        return createdBy;
    }

    public Timestamp getCreatedOn() {
        // Builds a fresh Timestamp on every call, so changing the returned object leaves the
        // stored value alone.
        return new Timestamp(createdOnLong);
    }

    /**
     * Every setter writes into one instance and build returns that same instance, so setter calls
     * made after build change the object already handed out.
     */
    public static class DocumentChatConversationBuilder {
        private final DocumentChatConversation conversation = new DocumentChatConversation();

        public DocumentChatConversationBuilder setId(Long id) {
            conversation.id = id;
            return this;
        }

        public DocumentChatConversationBuilder setKnowledgeSetId(Long knowledgeSetId) {
            conversation.knowledgeSetId = knowledgeSetId;
            return this;
        }

        public DocumentChatConversationBuilder setCreatedBy(Long createdBy) {
            conversation.createdBy = createdBy;
            return this;
        }

        /**
         * createdOn must not be null, because getTime is called on it.
         */
        public DocumentChatConversationBuilder setCreatedOn(Timestamp createdOn) {
            conversation.createdOnLong = createdOn.getTime();
            return this;
        }

        public DocumentChatConversationBuilder setModifiedBy(Long modifiedBy) {
            conversation.modifiedBy = modifiedBy;
            return this;
        }

        public DocumentChatConversationBuilder setModifiedOn(Timestamp modifiedOn) {
            conversation.modifiedOnLong = modifiedOn.getTime();
            return this;
        }

        public DocumentChatConversation build() {
            return conversation;
        }
    }
}
