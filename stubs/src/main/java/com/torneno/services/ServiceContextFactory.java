// Stand-in for the platform's factory of service contexts.
package com.torneno.services;

import com.torneno.security.user.service.UserService;

import java.util.Locale;

public final class ServiceContextFactory {
    private ServiceContextFactory() {
    }

    public static ServiceContext getAdministratorServiceContext() {
        return new ServiceContext(UserService.ADMINISTRATOR, Locale.getDefault());
    }
}
