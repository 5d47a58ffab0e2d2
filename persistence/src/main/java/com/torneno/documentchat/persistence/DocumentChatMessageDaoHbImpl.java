/*
 * Runs Hibernate Criteria lookups of a conversation's messages ordered by id; the message with the
 * lowest id is returned as the oldest.
 */
package com.torneno.documentchat.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DocumentChatMessageDaoHbImpl extends GenericDaoHbImpl<DocumentChatMessage, Long> implements DocumentChatMessageDao {
  public DocumentChatMessageDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  public List<DocumentChatMessage> getMessagesByConversationId(Long conversationId, Boolean isAsc) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    criteria.add(Restrictions.in("conversationId", new Object[] {conversationId}));
    // isAsc is unboxed here, so it must not be null.
    if (isAsc) {
      criteria.addOrder(Order.asc("id"));
    } else {
      criteria.addOrder(Order.desc("id"));
    }
    return criteria.list();
  }

  public DocumentChatMessage getOldestMessageByConversationId(Long conversationId) {
    // Loads the whole conversation in ascending order and keeps the first, lowest-id message;
    // returns null when the conversation has none.
    List<DocumentChatMessage> result = getMessagesByConversationId(conversationId, true);
    if (!result.isEmpty()) {
      return result.get(0);
    }
    return null;
  }
}
