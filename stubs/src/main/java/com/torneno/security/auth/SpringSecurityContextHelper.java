// Stand-in for the platform's helper that runs code as the platform administrator, then back as the current user.
package com.torneno.security.auth;

import com.torneno.security.user.User;
import com.torneno.security.user.service.UserService;

import java.util.concurrent.Callable;

public final class SpringSecurityContextHelper {
    private SpringSecurityContextHelper() {
    }

    public interface RunnableWithException {
        void run() throws Exception;
    }

    public static <T> T runAsAdmin(Callable<T> callable) {
        try {
            return callAsAdmin(callable);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void runAsAdmin(Runnable runnable) {
        runAsAdmin(() -> {
            runnable.run();
            return null;
        });
    }

    public static void runRunnableAsAdminWithException(RunnableWithException runnable) throws Exception {
        callAsAdmin(() -> {
            runnable.run();
            return null;
        });
    }

    private static <T> T callAsAdmin(Callable<T> callable) throws Exception {
        SecurityContextProvider provider = new SecurityContextProvider();
        SecurityContext previous = provider.get();
        SecurityContextProvider.set(new SecurityContext((User) new UserService().getUserRef(UserService.ADMINISTRATOR)));
        try {
            return callable.call();
        } finally {
            SecurityContextProvider.set(previous);
        }
    }
}
