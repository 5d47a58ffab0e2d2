/*
 * Declares finding a user's conversations, optionally recent ones only, and deleting conversations
 * older than a given number of days.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface DocumentChatConversationDao extends GenericDao<DocumentChatConversation, Long> {
    List<DocumentChatConversation> getConversationsByUserId(Long userId, Integer numberOfDaysRecent);

    void deleteOldConversations(int numberOfDays);
}
