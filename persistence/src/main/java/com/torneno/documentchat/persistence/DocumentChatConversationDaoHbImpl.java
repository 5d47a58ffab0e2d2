/*
 * Runs Hibernate Criteria queries over conversations, keyed on the creator and on createdOnLong,
 * which is compared with Date.getTime() epoch milliseconds. Both methods get their cutoff the same
 * way: the current time moved back by whole calendar days. The read keeps rows at or after the
 * cutoff and returns the highest id first. The purge projects only the ids of rows at or before
 * the cutoff, passes them to the inherited delete, then logs how many it found.
 */
package com.torneno.documentchat.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DocumentChatConversationDaoHbImpl extends GenericDaoHbImpl<DocumentChatConversation, Long> implements DocumentChatConversationDao {
  private static final Logger LOG = Logger.getLogger(DocumentChatConversationDaoHbImpl.class);
  private static final String ID_DB_FIELD = "id";

  public DocumentChatConversationDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  public List<DocumentChatConversation> getConversationsByUserId(Long userId, Integer numberOfDaysRecent) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    // A one-element in restriction, so it matches createdBy equal to userId.
    criteria.add(Restrictions.in("createdBy", new Object[] {userId}));
    // Null means no age limit; otherwise, e.g. 7 moves now back seven days and keeps rows created
    // at or after that instant.
    if (numberOfDaysRecent != null) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DATE, (numberOfDaysRecent * -1));
      Date dateThreshold = calendar.getTime();
      criteria.add(Restrictions.ge("createdOnLong", dateThreshold.getTime()));
    }
    criteria.addOrder(Order.desc("id"));
    return criteria.list();
  }

  public void deleteOldConversations(int numberOfDays) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, (numberOfDays * -1));
    Date dateThreshold = calendar.getTime();
    Criteria criteria = getSession().createCriteria(getEntityName());
    // Inclusive: with numberOfDays 30, a row created exactly thirty days ago to the millisecond is
    // removed.
    criteria.add(Restrictions.le("createdOnLong", dateThreshold.getTime()));
    // Only ids are projected, so no conversation entities are loaded just to be deleted.
    criteria.setProjection(Projections.property(ID_DB_FIELD));
    List<Long> conversationIdsToDelete = criteria.list();
    this.delete(new HashSet<>(conversationIdsToDelete));

    // Counts the ids found by the query, not rows reported back by the delete.
    int deletedRows = conversationIdsToDelete.size();
    if (LOG.isInfoEnabled() && deletedRows > 0) {
      Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String dateThresholdString = formatter.format(dateThreshold);
      LOG.info("Deleted " + deletedRows + " rows of document chat conversations with a createdOn beyond " + numberOfDays + " days from " + dateThresholdString);
    }
  }
}
