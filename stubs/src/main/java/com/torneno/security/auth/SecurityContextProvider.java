// Stand-in for the platform's provider of the current security context. The host sets the current user of a thread.
package com.torneno.security.auth;

import com.torneno.security.user.User;
import com.torneno.security.user.service.UserService;

public class SecurityContextProvider {
    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<>();

    public SecurityContext get() {
        return CURRENT.get();
    }

    /** Sets the current user of this thread (the host's login), registering the username if new; returns the user. */
    public static User setCurrentUser(String username) {
        User user = (User) new UserService().getUserRef(username);
        set(new SecurityContext(user));
        return user;
    }

    static void set(SecurityContext securityContext) {
        CURRENT.set(securityContext);
    }
}
