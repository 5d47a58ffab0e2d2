// Stand-in for the platform's DAO provider: the DAO of an interface is its "...HbImpl" class beside it, built on the
// DAO context.
package com.torneno.common.config;

import com.torneno.rdbms.hb.DaoContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppianPersistenceDaoProvider {
    private final DaoContext daoContext;
    private final Map<Class<?>, Object> daos = new ConcurrentHashMap<>();

    public AppianPersistenceDaoProvider(DaoContext daoContext) {
        this.daoContext = daoContext;
    }

    public <D> D getDao(Class<D> daoInterface) {
        return daoInterface.cast(daos.computeIfAbsent(daoInterface, type -> {
            try {
                return Class.forName(type.getName() + "HbImpl").getConstructor(DaoContext.class).newInstance(daoContext);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No Hibernate DAO for " + type.getName(), e);
            }
        }));
    }
}
