// Stand-in for the platform's function identifier: a domain and a name.
package com.torneno.core.expr;

import java.util.Objects;

/**
 * Ids are equal on domain and name; SYS with "foo" prints as sys!foo.
 */
public final class Id {
    private final Domain domain;
    private final String name;

    public Id(Domain domain, String name) {
        this.domain = domain;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id other && domain == other.domain && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, name);
    }

    @Override
    public String toString() {
        return domain.name().toLowerCase() + "!" + name;
    }
}
