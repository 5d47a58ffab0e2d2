// Stand-in for a platform group of the in-memory directory.
package com.torneno.ag;

/**
 * Immutable; equality is object identity, as it defines no equals.
 */
public class Group {
    private final Long id;
    private final String uuid;
    private final String name;

    public Group(Long id, String uuid, String name) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
