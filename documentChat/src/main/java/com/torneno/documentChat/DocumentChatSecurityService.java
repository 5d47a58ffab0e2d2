package com.torneno.documentChat;

import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.type.cdt.value.RoleMapDefinition;

public interface DocumentChatSecurityService {

    /**
     * Returns normally when allowed and signals denial only by throwing.
     */
    void checkUserHasRolePrivilegesForKnowledgeSet(DocumentChatKnowledgeSet knowledgeSet, Role role) throws InsufficientPrivilegesException;

    /**
     * This declares a plain Exception, so callers must handle any failure type.
     */
    RoleMap buildRoleMap(com.torneno.core.data.Record[] records) throws Exception;

    /***
     * Converts the role map CDT for the given Knowledge set ID into a runtime role map.
     *
     * @param knowledgeSetId ID of the knowledge set
     * @return The RoleMap object represented by the stored CDTs
     */
    RoleMap getRoleMap(Long knowledgeSetId) throws ObjectNotFoundException, InsufficientPrivilegesException;

    /***
     * Converts the role map to relevant CDT and persists to database.
     *
     * @param knowledgeSetId ID of the knowledge set
     * @param roleMap the role map to persist
     */
    DocumentChatKnowledgeSet setRoleMap(Long knowledgeSetId, RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException;

    /**
     * Produces the CDT form that setRoleMap documents as the persisted representation.
     */
    RoleMapDefinition toRoleMapDefinition(RoleMap roleMap);
}
