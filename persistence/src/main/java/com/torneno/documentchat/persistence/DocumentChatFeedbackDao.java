/*
 * Declares reading feedback tied to no knowledge set, feedback for given knowledge sets, feedback
 * for one system message, and purging old feedback.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface DocumentChatFeedbackDao extends GenericDao<DocumentChatFeedback, Long> {
    List<DocumentChatFeedback> getSiteFeedback();

    List<DocumentChatFeedback> getFeedbackForKnowledgeSetIds(List<Long> knowledgeSetIds);

    DocumentChatFeedback getFeedbackForSystemMessageId(Long messageId);

    void deleteOldFeedback(int numberOfDays);
}
