// Stand-in for the platform's factory of service contexts.
package com.torneno.services;

import java.util.Locale;

public final class ServiceContextFactory {
    private ServiceContextFactory() {
    }

    public static ServiceContext getAdministratorServiceContext() {
        return new ServiceContext(Locale.getDefault());
    }
}
