/*
 * Runs a Hibernate Criteria lookup of the sources linked to a message id, sorted by id in the
 * requested direction.
 */
package com.torneno.documentchat.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DocumentChatSourceDaoHbImpl extends GenericDaoHbImpl<DocumentChatSource, Long> implements DocumentChatSourceDao {
  public DocumentChatSourceDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  public List<DocumentChatSource> getSourcesByMessageId(Long messageId, Boolean isAsc) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    // A one-element in restriction, so it matches messageId equal to the argument.
    criteria.add(Restrictions.in("messageId", new Object[] {messageId}));
    // Unboxing isAsc means a null argument throws; true gives the lowest id first, false the
    // highest first.
    if (isAsc) {
      criteria.addOrder(Order.asc("id"));
    } else {
      criteria.addOrder(Order.desc("id"));
    }
    return criteria.list();
  }
}
