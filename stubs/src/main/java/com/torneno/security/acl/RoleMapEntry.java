// Stand-in for one role of the platform's role map: the users and groups that hold it.
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;

import java.util.Objects;
import java.util.Set;

public class RoleMapEntry {
    private final Role role;
    private final Set<UserRef> users;
    private final Set<GroupRef> groups;

    public RoleMapEntry(Role role, Set<UserRef> users, Set<GroupRef> groups) {
        this.role = role;
        this.users = users;
        this.groups = groups;
    }

    public Role getRole() {
        return role;
    }

    public Set<UserRef> getUsers() {
        return users;
    }

    public Set<GroupRef> getGroups() {
        return groups;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoleMapEntry other && role == other.role && users.equals(other.users) && groups.equals(other.groups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, users, groups);
    }
}
