// Stand-in for the platform's binder of role maps between their user-facing form (users by username) and their
// database form (users by database id).
package com.torneno.security.user.service;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.user.User;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.util.function.Function;

public class KdbRdbmsIdBinder {
    private final UserService userService;

    public KdbRdbmsIdBinder(UserService userService) {
        this.userService = userService;
    }

    public RoleMap bindRoleMapFromRdbmsToK(RoleMap roleMap) {
        return bind(roleMap, user -> new UserRefImpl(userService.getUsernameFromId(user.getId()), null));
    }

    public RoleMap bindRoleMapFromKToRdbms(RoleMap roleMap) {
        return bind(roleMap, user -> new UserRefImpl(null, ((User) userService.getUserRef(user.getUsername())).getRdbmsId()));
    }

    private static RoleMap bind(RoleMap roleMap, Function<UserRef, UserRef> bindUser) {
        if (roleMap == null) {
            return null;
        }
        RoleMap.Builder builder = RoleMap.builder();
        for (RoleMapEntry entry : roleMap.getEntries()) {
            builder.users(entry.getRole(), entry.getUsers().stream().map(bindUser).toArray(UserRef[]::new));
            builder.groups(entry.getRole(), entry.getGroups().stream().map(GroupRef::getId).toArray(Long[]::new));
        }
        return builder.build();
    }
}
