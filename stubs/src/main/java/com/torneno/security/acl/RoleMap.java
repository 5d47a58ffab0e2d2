// Stand-in for the platform's role map: which users (by name or database id) and groups hold which role.
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RoleMap {
    private final Set<RoleMapEntry> entries;

    private RoleMap(Set<RoleMapEntry> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<RoleMapEntry> getEntries() {
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoleMap other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    public static class Builder {
        private final Map<Role, Set<UserRef>> users = new LinkedHashMap<>();
        private final Map<Role, Set<GroupRef>> groups = new LinkedHashMap<>();

        public Builder users(Role role, String... usernames) {
            return users(role, Arrays.stream(usernames).map(name -> new UserRefImpl(name, null)).toArray(UserRef[]::new));
        }

        public Builder users(Role role, UserRef... userRefs) {
            users.computeIfAbsent(role, r -> new LinkedHashSet<>()).addAll(Arrays.asList(userRefs));
            groups.computeIfAbsent(role, r -> new LinkedHashSet<>());
            return this;
        }

        public Builder groups(Role role, Long... groupIds) {
            users.computeIfAbsent(role, r -> new LinkedHashSet<>());
            Set<GroupRef> held = groups.computeIfAbsent(role, r -> new LinkedHashSet<>());
            Arrays.stream(groupIds).forEach(id -> held.add(new GroupRefImpl(id)));
            return this;
        }

        public RoleMap build() {
            Set<RoleMapEntry> entries = new LinkedHashSet<>();
            users.forEach((role, roleUsers) -> entries.add(new RoleMapEntry(role, roleUsers, groups.get(role))));
            return new RoleMap(entries);
        }
    }
}
