// Stand-in for the platform's DAO context: the Hibernate session factory and the current user.
package com.torneno.rdbms.hb;

import com.torneno.security.auth.SecurityContextProvider;

import org.hibernate.SessionFactory;

public class DaoContext {
    private final SessionFactory sessionFactory;
    private final SecurityContextProvider securityContextProvider;

    public DaoContext(SessionFactory sessionFactory, SecurityContextProvider securityContextProvider) {
        this.sessionFactory = sessionFactory;
        this.securityContextProvider = securityContextProvider;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }
}
