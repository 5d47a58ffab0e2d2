// Stand-in for the platform's service locator: platform services by name.
package com.torneno.suiteapi.common;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.services.ServiceContext;

public final class ServiceLocator {
    private ServiceLocator() {
    }

    public static Object getService(ServiceContext serviceContext, String serviceName) {
        if ("personalization-extended-group-service".equals(serviceName)) {
            return new ExtendedGroupService();
        }
        throw new IllegalArgumentException("No platform service named " + serviceName);
    }
}
