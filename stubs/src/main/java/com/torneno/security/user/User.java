// Stand-in for a platform user of the in-memory directory: username, database id, administrator flag and groups.
package com.torneno.security.user;

import com.torneno.type.refs.UserRef;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class User implements UserRef {
    private final String username;
    private final Long rdbmsId;
    private volatile boolean sysAdmin;
    private final Set<Long> groupIds = ConcurrentHashMap.newKeySet();

    public User(String username, Long rdbmsId) {
        this.username = username;
        this.rdbmsId = rdbmsId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public Long getId() {
        return rdbmsId;
    }

    public Long getRdbmsId() {
        return rdbmsId;
    }

    public boolean isSysAdmin() {
        return sysAdmin;
    }

    /** Set by the host: makes the user a platform administrator. */
    public void setSysAdmin(boolean sysAdmin) {
        this.sysAdmin = sysAdmin;
    }

    /** The ids of the groups the user is a member of; the host adds to it. */
    public Set<Long> getGroupIds() {
        return groupIds;
    }
}
