// Stand-in for the platform's group reference value.
package com.torneno.type.refs;

import java.util.Objects;

public class GroupRefImpl implements GroupRef {
    private final Long id;

    public GroupRefImpl(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupRefImpl other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
