// Stand-in for the platform's record of a role map change, as the security audit log writes it.
package com.torneno.security.changelog;

import java.util.Objects;

public class RoleMapUpdateResult<T> {
    public final T previousRoleMap;
    public final T newRoleMap;
    private String name;
    private String objectUuid;
    private boolean system;
    private String user;

    public RoleMapUpdateResult(T previousRoleMap, T newRoleMap) {
        this.previousRoleMap = previousRoleMap;
        this.newRoleMap = newRoleMap;
    }

    public T getPreviousRoleMap() {
        return previousRoleMap;
    }

    public boolean hasUpdated() {
        return !Objects.equals(previousRoleMap, newRoleMap);
    }

    public String getPreviousRoleMapString(StringFormatter formatter) {
        return formatter.format(previousRoleMap);
    }

    public String getNewRoleMapString(StringFormatter formatter) {
        return formatter.format(newRoleMap);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectUuid() {
        return objectUuid;
    }

    public void setObjectUuid(String objectUuid) {
        this.objectUuid = objectUuid;
    }

    public boolean isSystem() {
        return system;
    }

    public void setIsSystem(boolean system) {
        this.system = system;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
