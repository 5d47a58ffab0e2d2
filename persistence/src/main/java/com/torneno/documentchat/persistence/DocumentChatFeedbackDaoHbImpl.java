/*
 * Runs Hibernate Criteria queries over feedback rows. Site feedback is the rows whose
 * knowledgeSetId is null, while knowledge set feedback matches a list of ids; both return the
 * highest id first. The lookup by system message keeps the first row of that same descending
 * order. The purge takes now minus whole days as its cutoff and projects only the ids of rows
 * whose createdOnLong is at or before it. It hands those ids to the inherited delete and logs the
 * count.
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

public class DocumentChatFeedbackDaoHbImpl extends GenericDaoHbImpl<DocumentChatFeedback, Long> implements DocumentChatFeedbackDao {
  private static final Logger LOG = Logger.getLogger(DocumentChatFeedbackDaoHbImpl.class);

  public DocumentChatFeedbackDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  public List<DocumentChatFeedback> getSiteFeedback() {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    criteria.add(Restrictions.isNull("knowledgeSetId"));
    criteria.addOrder(Order.desc("id"));
    return criteria.list();
  }

  public List<DocumentChatFeedback> getFeedbackForKnowledgeSetIds(List<Long> ids) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    // The list goes straight into an in restriction; any id in it selects that set's feedback.
    criteria.add(Restrictions.in("knowledgeSetId", ids));
    criteria.addOrder(Order.desc("id"));
    return criteria.list();
  }

  public DocumentChatFeedback getFeedbackForSystemMessageId(Long systemMessageId) {
    Session s = getSession();
    Criteria criteria = s.createCriteria(getEntityName());
    criteria.add(Restrictions.eq("systemMessageId", systemMessageId));
    criteria.addOrder(Order.desc("id"));
    // With several feedback rows for one message, the one with the highest id wins; no match gives
    // null rather than an exception.
    return (DocumentChatFeedback) criteria.list().stream().findFirst().orElse(null);
  }

  public void deleteOldFeedback(int numberOfDays){
    Calendar calendar = Calendar.getInstance();
    // Example: numberOfDays 90 moves the calendar back ninety days, and createdOnLong is compared
    // with that instant in epoch milliseconds.
    calendar.add(Calendar.DATE, (numberOfDays * -1));
    Date dateThreshold = calendar.getTime();
    Criteria criteria = getSession().createCriteria(getEntityName());
    criteria.add(Restrictions.le("createdOnLong", dateThreshold.getTime()));
    criteria.setProjection(Projections.property("id"));
    List<Long> feedbackIdsToDelete = criteria.list();
    this.delete(new HashSet<>(feedbackIdsToDelete));

    int deletedRows = feedbackIdsToDelete.size();
    if(LOG.isInfoEnabled() && deletedRows > 0) {
      Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String dateThresholdString = formatter.format(dateThreshold);
      LOG.info("Deleted " + deletedRows + " rows of document chat feedback with a createdOn beyond " +  numberOfDays + " days from " +  dateThresholdString);
    }
  }
}
