/*
 * Implements the cleanup contract by handing each purge to a DAO, with a retention window read
 * from DocumentChatConfiguration. Each method is transactional and wraps its delete in a debug
 * tracing span, so the operation appears by name in traces.
 */
package com.torneno.documentChat;

import com.torneno.documentChat.config.DocumentChatConfiguration;
import com.torneno.documentchat.persistence.DocumentChatConversationDao;
import com.torneno.documentchat.persistence.DocumentChatFeedbackDao;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import javax.transaction.Transactional;

public class DocumentChatCleanupServiceImpl implements DocumentChatCleanupService{


    private final DocumentChatConversationDao documentChatConversationDao;
    private final DocumentChatFeedbackDao documentChatFeedbackDao;
    private final DocumentChatConfiguration documentChatConfiguration;
    private final SafeTracer tracer;

    public DocumentChatCleanupServiceImpl(
        DocumentChatConversationDao documentChatConversationDao,
        DocumentChatFeedbackDao documentChatFeedbackDao,
        DocumentChatConfiguration documentChatConfiguration,
        SafeTracer tracer
    ) {
        this.documentChatConversationDao = documentChatConversationDao;
        this.documentChatFeedbackDao = documentChatFeedbackDao;
        this.documentChatConfiguration = documentChatConfiguration;
        this.tracer = tracer;
    }

    @Override
    @Transactional
    public void cleanUpDocumentChatData() {
        // Try-with-resources closes the span even when the DAO throws. The retention value is
        // unboxed with intValue, so a null setting throws before any delete runs.
        try (CloseableSpan span = tracer.createDebugCloseableSpan("DocumentChatCleanupService#deleteOldConversations")){
            documentChatConversationDao.deleteOldConversations(documentChatConfiguration.getMaxConversationRetentionDays().intValue());
        }
    }

    @Transactional
    @Override
    public void cleanUpDocumentChatFeedbackData() {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("DocumentChatCleanupService#deleteOldFeedback")){
            // Same pattern as conversation cleanup, but it reads the separate feedback retention
            // setting, so feedback can be kept for a different number of days.
            documentChatFeedbackDao.deleteOldFeedback(documentChatConfiguration.getMaxFeedbackRetentionDays().intValue());
        }
    }
}
