// Stand-in for the platform's group service: an in-memory directory of groups, holding the Knowledge Chat
// Administrators system group from the start.
package com.torneno.ag;

import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ExtendedGroupService {
    private static final Map<String, Group> BY_UUID = new ConcurrentHashMap<>();
    private static final Map<Long, Group> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    static {
        add(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid(), "Knowledge Chat Administrators");
    }

    private static synchronized Group add(String uuid, String name) {
        Group group = new Group(NEXT_ID.getAndIncrement(), uuid, name);
        BY_UUID.put(uuid, group);
        BY_ID.put(group.getId(), group);
        return group;
    }

    public Group getGroup(String uuid) throws InvalidGroupException {
        Group group = BY_UUID.get(uuid);
        if (group == null) {
            throw new InvalidGroupException("No group with uuid " + uuid);
        }
        return group;
    }

    public Group getGroup(Long id) {
        return BY_ID.get(id);
    }

    /** Used by the host: a new group with that name, or the existing one. */
    public Group createGroup(String name) {
        return BY_ID.values().stream().filter(group -> group.getName().equals(name)).findFirst()
                .orElseGet(() -> add(UUID.randomUUID().toString(), name));
    }
}
