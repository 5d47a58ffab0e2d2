// Stand-in for the platform's system roles, each backed by a system group.
package com.torneno.security.authz;

public enum SystemRole {
    KNOWLEDGE_CHAT_ADMINISTRATORS("SYSTEM_GROUP_ROLE_ENTERPRISE_COPILOT_ADMINISTRATORS");

    private final String groupUuid;

    SystemRole(String groupUuid) {
        this.groupUuid = groupUuid;
    }

    public String getGroupUuid() {
        return groupUuid;
    }
}
