/*
 * Declares role-aware listing of knowledge sets for the current security context, lookup of one
 * set by its knowledge base uuid, and access to that context.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContext;

import java.util.List;

public interface DocumentChatKnowledgeSetDao extends GenericDaoWithRoleMap<DocumentChatKnowledgeSet, Long> {
    List<DocumentChatKnowledgeSet> getKnowledgeSetsWithContext(Role minimumRole);

    DocumentChatKnowledgeSet getKnowledgeSetByUuid(String uuid);

    SecurityContext getSecurityContext();
}
