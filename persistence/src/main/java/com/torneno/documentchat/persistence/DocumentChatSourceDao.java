/*
 * Declares listing the sources attached to one message, in ascending or descending id order.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface DocumentChatSourceDao extends GenericDao<DocumentChatSource, Long> {
    List<DocumentChatSource> getSourcesByMessageId(Long messageId, Boolean isAsc);
}
