// Stand-in for the platform's role map of a content item: per role, the users and the groups that hold it.
package com.torneno.suiteapi.content;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentRoleMap {
    private final Map<String, List<Object>> actors = new LinkedHashMap<>();

    /** Sets the actors of a type ("users" or "groups") that hold the role. */
    public void setActorsInRole(String role, String actorType, Object[] roleActors) {
        actors.put(role + "/" + actorType, Arrays.asList(roleActors));
    }

    public List<Object> getActorsInRole(String role, String actorType) {
        return actors.getOrDefault(role + "/" + actorType, List.of());
    }
}
