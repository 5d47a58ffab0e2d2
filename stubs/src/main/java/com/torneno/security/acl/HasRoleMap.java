// Stand-in for the platform's contract of an entity secured by a role map, through which its DAO attaches the stored map.
package com.torneno.security.acl;

import com.google.common.collect.ImmutableSet;

public interface HasRoleMap {
    RoleMap getRoleMap();

    void setRoleMap(RoleMap roleMap);

    /** The entity's roles, lowest first. */
    ImmutableSet<Role> getRoles();
}
