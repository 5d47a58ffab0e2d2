// Stand-in for the platform's user reference value: by username, or by database id.
package com.torneno.type.refs;

import java.util.Objects;

public class UserRefImpl implements UserRef {
    private final String username;
    private final Long id;

    public UserRefImpl(String username, Long id) {
        this.username = username;
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserRefImpl other && Objects.equals(username, other.username) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, id);
    }
}
