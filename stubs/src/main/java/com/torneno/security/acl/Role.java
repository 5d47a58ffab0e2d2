// Stand-in for the platform's security role: a name, compared by its place in an ascending list of roles.
package com.torneno.security.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Role {
    private static final Map<String, Role> BY_NAME = new ConcurrentHashMap<>();

    private final String name;

    Role(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static Role getRoleByName(String name) {
        Role role = BY_NAME.get(name);
        if (role == null) {
            throw new IllegalArgumentException("No role named " + name);
        }
        return role;
    }

    /** True when the role named roleName stands at or above the required role in the ascending roles. */
    public static boolean hasSufficientPrivileges(String roleName, Role required, Set<Role> ascendingRoles) {
        List<Role> ordered = new ArrayList<>(ascendingRoles);
        int held = roleName == null ? -1 : ordered.indexOf(BY_NAME.get(roleName));
        return held >= 0 && held >= ordered.indexOf(required);
    }

    @Override
    public String toString() {
        return name;
    }
}
