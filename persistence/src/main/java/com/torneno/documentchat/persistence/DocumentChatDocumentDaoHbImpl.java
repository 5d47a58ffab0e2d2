/*
 * Runs Hibernate Criteria lookups of documents by knowledge set id or by document uuid, each a
 * one-element in restriction that matches like equality.
 */
package com.torneno.documentchat.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DocumentChatDocumentDaoHbImpl extends GenericDaoHbImpl<DocumentChatDocument, Long> implements DocumentChatDocumentDao {
  public DocumentChatDocumentDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  /**
   * Returns every document of the set with the highest id first; an unknown id yields an empty
   * list.
   */
  public List<DocumentChatDocument> getDocumentsByKnowledgeSetId(Long knowledgeSetId) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    criteria.add(Restrictions.in("knowledgeSetId", new Object[] {knowledgeSetId}));
    criteria.addOrder(Order.desc("id"));
    return criteria.list();
  }

  public DocumentChatDocument getDocumentByUuid(String uuid) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    criteria.add(Restrictions.in("documentUuid", new Object[] {uuid}));
    // No order is set, so if several rows share the uuid, the one returned depends on the
    // database; no match gives null.
    List<DocumentChatDocument> result = criteria.list();
    if (!result.isEmpty()) {
      return result.get(0);
    }
    return null;
  }
}
