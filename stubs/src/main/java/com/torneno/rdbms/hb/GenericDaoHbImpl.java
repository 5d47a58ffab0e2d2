// Stand-in for the platform's generic Hibernate DAO: CRUD on the entity named by the subclass, in the session of the
// current (Spring-managed) transaction.
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.auth.SecurityContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.springframework.core.GenericTypeResolver;

public class GenericDaoHbImpl<T, ID extends Serializable> implements GenericDao<T, ID> {
    private final DaoContext daoContext;
    private final Class<?> entityClass;

    public GenericDaoHbImpl(DaoContext daoContext) {
        this.daoContext = daoContext;
        this.entityClass = GenericTypeResolver.resolveTypeArguments(getClass(), GenericDaoHbImpl.class)[0];
    }

    public Session getSession() {
        return daoContext.getSessionFactory().getCurrentSession();
    }

    public String getEntityName() {
        return entityClass.getName();
    }

    public SecurityContext getSecurityContext() {
        return daoContext.getSecurityContextProvider().get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ID create(T entity) {
        return (ID) getSession().save(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(ID id) {
        return (T) getSession().get(getEntityName(), id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getAll() {
        return new ArrayList<>(getSession().createCriteria(getEntityName()).list());
    }

    @Override
    public void update(T entity) {
        getSession().merge(getEntityName(), entity);
    }

    @Override
    public void delete(ID id) {
        Object entity = getSession().get(getEntityName(), id);
        if (entity != null) {
            getSession().delete(getEntityName(), entity);
        }
    }

    @Override
    public void delete(Set<ID> ids) {
        ids.forEach(this::delete);
    }

    @Override
    public void evict(T entity) {
        getSession().evict(entity);
    }
}
