// Stand-in for the platform's DAO contract of entities secured by a role map.
package com.torneno.common.persistence;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;

import java.io.Serializable;

public interface GenericDaoWithRoleMap<T, ID extends Serializable> extends GenericDao<T, ID> {
    EntityRoleMapUpdateResult setRoleMap(T entity, RoleMap roleMap);

    /** The name of the highest role the current user holds on the entity, directly or through a group; null if none. */
    String getUserRoleName(T entity);
}
