/*
 * Contract for deleting aged document chat conversations and feedback.
 */
package com.torneno.documentChat;

public interface DocumentChatCleanupService {

    void cleanUpDocumentChatData();

    void cleanUpDocumentChatFeedbackData();

}
