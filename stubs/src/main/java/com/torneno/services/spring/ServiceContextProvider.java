// Stand-in for the platform's provider of the current user's service context.
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

import java.util.Locale;

public class ServiceContextProvider {
    public ServiceContext get() {
        return new ServiceContext(Locale.getDefault());
    }
}
