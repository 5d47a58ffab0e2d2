// Stand-in for the platform's record of a change to an entity's role map.
package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMap;

public class EntityRoleMapUpdateResult extends RoleMapUpdateResult<RoleMap> {
    public EntityRoleMapUpdateResult(RoleMap previousRoleMap, RoleMap newRoleMap) {
        super(previousRoleMap, newRoleMap);
    }
}
