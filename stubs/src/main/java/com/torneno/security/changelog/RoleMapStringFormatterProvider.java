// Stand-in for the platform's provider of role map formatters for the audit log: a role map (users by database id)
// prints as "role: users [names] groups [names]" per role.
package com.torneno.security.changelog;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.user.service.UserService;

import java.util.stream.Collectors;

public class RoleMapStringFormatterProvider {
    private final UserService userService;
    private final ExtendedGroupService groupService = new ExtendedGroupService();

    public RoleMapStringFormatterProvider(UserService userService) {
        this.userService = userService;
    }

    public StringFormatter getRoleMapStringFormatter(Object roleMap) {
        return map -> map == null ? "" : ((RoleMap) map).getEntries().stream()
                .map(entry -> entry.getRole().getName()
                        + ": users " + entry.getUsers().stream().map(user -> userService.getUsernameFromId(user.getId())).collect(Collectors.toList())
                        + " groups " + entry.getGroups().stream().map(group -> groupService.getGroup(group.getId()).getName()).collect(Collectors.toList()))
                .collect(Collectors.joining("; "));
    }
}
