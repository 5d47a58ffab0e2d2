// Stand-in for the platform's aspect around methods that need the current user in the primary data source; with a
// single data source, every user is in it, so the marker asks for nothing more.
package com.torneno.security.user.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class EnsureCurrentUserIsInPrimaryDataSourceAspect {
    private EnsureCurrentUserIsInPrimaryDataSourceAspect() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RequiresCurrentUserInPrimaryDataSource {
    }
}
