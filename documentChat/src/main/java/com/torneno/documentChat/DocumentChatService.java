/*
 * Defines the single service contract for document chat entities, and also inherits the knowledge
 * set security operations and the EnterpriseCopilotAuthService contract. Operations are grouped by
 * entity: knowledge sets have documents, conversations hold messages, messages have sources, and
 * feedback can be looked up by system message id. Only the knowledge set create, get and update
 * methods and getSiteFeedback declare InsufficientPrivilegesException, so those are the places
 * where privilege failures reach callers as checked exceptions.
 */
package com.torneno.documentChat;

import com.torneno.documentChatAuth.EnterpriseCopilotAuthService;
import com.torneno.documentchat.persistence.DocumentChatConversation;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatFeedback;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSetDao;
import com.torneno.documentchat.persistence.DocumentChatMessage;
import com.torneno.documentchat.persistence.DocumentChatSource;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.user.service.UserService;

import java.util.List;

/**
 * Central service for CRUD operations with DocumentChat-related entities.
 */
public interface DocumentChatService extends DocumentChatSecurityService, EnterpriseCopilotAuthService {

    // Simple getters/setters

    UserService getUserService();

    SecurityContext getSecurityContext();

    /**
     * These setters let an implementation's user service, knowledge set DAO and AI skill
     * configuration be replaced after construction.
     */
    void setUserService(UserService userService);

    void setDocumentChatKnowledgeSetDao(DocumentChatKnowledgeSetDao knowledgeSetDao);

    void setAiSkillConfiguration(AiSkillConfiguration aiSkillConfiguration);

    // Knowledge Set operations

    DocumentChatKnowledgeSet createKnowledgeSet(DocumentChatKnowledgeSet knowledgeSet) throws InsufficientPrivilegesException;

    /**
     * Unlike create, get and update, deletion declares no privilege exception.
     */
    void deleteKnowledgeSet(Long knowledgeSetId);

    DocumentChatKnowledgeSet getKnowledgeSet(Long knowledgeSetId) throws InsufficientPrivilegesException;

    DocumentChatKnowledgeSet getKnowledgeSetByUuid(String uuid) throws InsufficientPrivilegesException;

    /**
     * Returns knowledge sets for the given Role, the same Role type that
     * checkUserHasRolePrivilegesForKnowledgeSet checks against.
     */
    List<DocumentChatKnowledgeSet> getKnowledgeSetsWithContext(Role role);

    DocumentChatKnowledgeSet updateKnowledgeSet(DocumentChatKnowledgeSet knowledgeSet) throws InsufficientPrivilegesException;

    // Conversation operations

    DocumentChatConversation createConversation(DocumentChatConversation conversation);

    DocumentChatConversation updateConversation(DocumentChatConversation conversation);

    DocumentChatConversation getConversation(Long conversationId);

    /**
     * Filters by username and by a count of recent days; the count is a boxed Integer, so the type
     * admits null and the implementation decides what that means.
     */
    List<DocumentChatConversation> getConversations(String username, Integer numberOfDaysRecent);

    // Message operations

    DocumentChatMessage createMessage(DocumentChatMessage message);

    DocumentChatMessage getMessage(Long messageId);

    List<DocumentChatMessage> getMessagesByConversationId(Long conversationId);

    /**
     * Returns a single message, the oldest in the conversation, rather than the full list from
     * getMessagesByConversationId.
     */
    DocumentChatMessage getOldestMessageByConversationId(Long conversationId);

    // Document operations

    DocumentChatDocument createDocument(DocumentChatDocument document);

    DocumentChatDocument getDocument(Long documentId);

    List<DocumentChatDocument> getDocumentsByKnowledgeSetId(Long knowledgeSetId);

    /**
     * Documents, like knowledge sets, can be fetched by either numeric id or string UUID.
     */
    DocumentChatDocument getDocumentByUuid(String docUuid);


    // Source operations

    DocumentChatSource createSource(DocumentChatSource source);

    DocumentChatSource getSource(Long sourceId);

    List<DocumentChatSource> getSourcesByMessageId(Long messageId);

    // Feedback operations
    DocumentChatFeedback getFeedback(Long feedbackId);

    List<DocumentChatFeedback> getSiteFeedback() throws InsufficientPrivilegesException;

    /**
     * Unlike getSiteFeedback, this declares no privilege exception.
     */
    List<DocumentChatFeedback> getKnowledgeSetFeedback();

    /**
     * Feedback is keyed to a system message id, so callers can go from a message straight to its
     * feedback.
     */
    DocumentChatFeedback getFeedbackForSystemMessageId(Long systemMessageId);

    DocumentChatFeedback createFeedback(DocumentChatFeedback feedback);
}
