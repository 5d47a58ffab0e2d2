// Stand-in for the platform's security context: the user a call runs as, with their administrator flag and groups.
package com.torneno.security.auth;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.Group;
import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityContext {
    private final User user;

    public SecurityContext(User user) {
        this.user = user;
    }

    public UserRef getUserRef() {
        return user;
    }

    public boolean isSysAdmin() {
        return user.isSysAdmin();
    }

    public Set<String> getMemberGroupUuids() {
        ExtendedGroupService groups = new ExtendedGroupService();
        return user.getGroupIds().stream().map(groups::getGroup).filter(Objects::nonNull).map(Group::getUuid)
                .collect(Collectors.toSet());
    }
}
