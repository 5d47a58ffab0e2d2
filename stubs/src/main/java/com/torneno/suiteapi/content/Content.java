// Stand-in for an item of the platform's document store: a folder or a document, in a parent folder.
package com.torneno.suiteapi.content;

public class Content {
    private Long id;
    private String name;
    private String uuid;
    private Long parent;
    private ContentRoleMap roleMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public ContentRoleMap getRoleMap() {
        return roleMap;
    }

    public void setRoleMap(ContentRoleMap roleMap) {
        this.roleMap = roleMap;
    }
}
