/*
 * Declares listing a conversation's messages in ascending or descending order and fetching its
 * oldest message.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface DocumentChatMessageDao extends GenericDao<DocumentChatMessage, Long> {
    List<DocumentChatMessage> getMessagesByConversationId(Long conversationId, Boolean isAsc);

    DocumentChatMessage getOldestMessageByConversationId(Long conversationId);
}
