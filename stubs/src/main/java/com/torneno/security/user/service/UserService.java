// Stand-in for the platform's user service: a small in-memory directory that maps usernames to database ids.
// A username seen for the first time is registered; "administrator" (id 1) is the platform administrator.
package com.torneno.security.user.service;

import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UserService {
    public static final String ADMINISTRATOR = "administrator";

    private static final Map<String, User> BY_NAME = new ConcurrentHashMap<>();
    private static final Map<Long, User> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    static {
        register(ADMINISTRATOR).setSysAdmin(true);
    }

    private static User register(String username) {
        return BY_NAME.computeIfAbsent(username, name -> {
            User user = new User(name, NEXT_ID.getAndIncrement());
            BY_ID.put(user.getRdbmsId(), user);
            return user;
        });
    }

    public UserRef getUserRef(String username) {
        return register(username);
    }

    public String getUsernameFromId(Long id) {
        User user = BY_ID.get(id);
        return user == null ? null : user.getUsername();
    }
}
