// Stand-in for the platform's generic DAO contract.
package com.torneno.common.persistence;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * ID is the entity's serializable primary key type.
 */
public interface GenericDao<T, ID extends Serializable> {
    ID create(T entity);

    T get(ID id);

    List<T> getAll();

    void update(T entity);

    void delete(ID id);

    void delete(Set<ID> ids);

    void evict(T entity);
}
