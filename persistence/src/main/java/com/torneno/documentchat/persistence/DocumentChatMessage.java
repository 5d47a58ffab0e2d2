/*
 * Persistent message within a conversation: its text, a role id, who wrote it and when. The time
 * is stored as epoch milliseconds and rebuilt as a Timestamp on read. Rows are built with the
 * nested builder, and the database assigns the id.
 */
package com.torneno.documentchat.persistence;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A message of a conversation, from the user or from the system (by role id).
 */
@Entity
public class DocumentChatMessage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Groups messages by conversation; the DAO test lists and finds the oldest message by this
     * value.
     */
    private Long conversationId;
    /**
     * Widened from the default 255-character column so long questions and answers fit.
     */
    @Column(length = 65535)
    private String messageText;
    private Long roleId;
    private Long createdBy;
    private long createdOnLong;

    public static DocumentChatMessageBuilder builder() {
        return new DocumentChatMessageBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public String getMessageText() {
        return messageText;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Timestamp getCreatedOn() {
        // Builds a new Timestamp on each call; returns the epoch if the creation time was never
        // set.
        return new Timestamp(createdOnLong);
    }

    public static class DocumentChatMessageBuilder {
        private final DocumentChatMessage message = new DocumentChatMessage();

        public DocumentChatMessageBuilder setConversationId(Long conversationId) {
            message.conversationId = conversationId;
            return this;
        }

        public DocumentChatMessageBuilder setMessageText(String messageText) {
            message.messageText = messageText;
            return this;
        }

        public DocumentChatMessageBuilder setRoleId(Long roleId) {
            message.roleId = roleId;
            return this;
        }

        public DocumentChatMessageBuilder setCreatedBy(Long createdBy) {
            message.createdBy = createdBy;
            return this;
        }

        /**
         * createdOn must not be null, since getTime is read from it.
         */
        public DocumentChatMessageBuilder setCreatedOn(Timestamp createdOn) {
            message.createdOnLong = createdOn.getTime();
            return this;
        }

        /**
         * Returns the instance the setters filled, not a copy, so one builder yields only one
         * message.
         */
        public DocumentChatMessage build() {
            return message;
        }
    }
}
