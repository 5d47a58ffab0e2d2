// Stand-in for the platform's Hibernate DAO of entities secured by a role map. Role maps are kept per entity in the
// table role_map_entry (one row per role and user or group, users by database id); reading an entity gives it its
// stored role map, and criteria can be filtered to the entities on which the current user holds a role.
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.security.user.User;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

public class GenericDaoWithRoleMapHbImpl<T extends HasRoleMap, ID extends Serializable> extends GenericDaoHbImpl<T, ID>
        implements GenericDaoWithRoleMap<T, ID> {
    public static final String ROLE_MAP_TABLE_DDL = "create table if not exists role_map_entry (entity_name varchar(255) not null, "
            + "entity_id bigint not null, role_name varchar(255) not null, user_id bigint, group_id bigint)";

    private KdbRdbmsIdBinder kdbRdbmsIdBinder;

    public GenericDaoWithRoleMapHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    public void setKdbRdbmsIdBinder(KdbRdbmsIdBinder kdbRdbmsIdBinder) {
        this.kdbRdbmsIdBinder = kdbRdbmsIdBinder;
    }

    @Override
    public ID create(T entity) {
        ID id = super.create(entity);
        if (entity.getRoleMap() != null) {
            writeRoleMap(id, entity.getRoleMap());
        }
        return id;
    }

    @Override
    public void update(T entity) {
        super.update(entity);
        if (entity.getRoleMap() != null) {
            writeRoleMap(idOf(entity), entity.getRoleMap());
        }
    }

    @Override
    public void delete(ID id) {
        super.delete(id);
        writeRoleMap(id, null);
    }

    @Override
    public EntityRoleMapUpdateResult setRoleMap(T entity, RoleMap roleMap) {
        ID id = idOf(entity);
        RoleMap previous = readRoleMap(getSession().unwrap(SharedSessionContractImplementor.class), getEntityName(), id);
        writeRoleMap(id, roleMap);
        entity.setRoleMap(roleMap);
        return new EntityRoleMapUpdateResult(previous, roleMap);
    }

    @Override
    public String getUserRoleName(T entity) {
        User user = (User) getSecurityContext().getUserRef();
        RoleMap roleMap = readRoleMap(getSession().unwrap(SharedSessionContractImplementor.class), getEntityName(), idOf(entity));
        List<Role> held = roleMap.getEntries().stream()
                .filter(entry -> entry.getUsers().stream().anyMatch(u -> user.getRdbmsId().equals(u.getId()))
                        || entry.getGroups().stream().map(GroupRef::getId).anyMatch(user.getGroupIds()::contains))
                .map(RoleMapEntry::getRole).collect(Collectors.toList());
        return entity.getRoles().asList().reverse().stream().filter(held::contains).map(Role::getName).findFirst().orElse(null);
    }

    public Criteria newCriteriaWithJoinedRoleMapUsersAndGroups() {
        return getSession().createCriteria(getEntityName());
    }

    /** Keeps the entities on which the current user holds the required role or a higher one. */
    public Criterion newFilterCriterion(SecurityContext sc, Role requiredRole, ImmutableSet<Role> ascendingRoles) {
        User user = (User) sc.getUserRef();
        List<Role> sufficient = ascendingRoles.asList().subList(ascendingRoles.asList().indexOf(requiredRole), ascendingRoles.size());
        List<Long> groupIds = new ArrayList<>(user.getGroupIds());
        List<Object> values = new ArrayList<>();
        List<Type> types = new ArrayList<>();
        values.add(getEntityName());
        types.add(StringType.INSTANCE);
        sufficient.forEach(role -> {
            values.add(role.getName());
            types.add(StringType.INSTANCE);
        });
        values.add(user.getRdbmsId());
        types.add(LongType.INSTANCE);
        values.addAll(groupIds);
        types.addAll(Collections.nCopies(groupIds.size(), LongType.INSTANCE));
        String sql = "{alias}.id in (select entity_id from role_map_entry where entity_name = ? and role_name in ("
                + placeholders(sufficient.size()) + ") and (user_id = ?"
                + (groupIds.isEmpty() ? "" : " or group_id in (" + placeholders(groupIds.size()) + ")") + "))";
        return Restrictions.sqlRestriction(sql, values.toArray(), types.toArray(new Type[0]));
    }

    /** Post-load listener of the session factory: gives each loaded entity that has a role map its stored one. */
    public static void attachRoleMap(PostLoadEvent event) {
        if (event.getEntity() instanceof HasRoleMap entity) {
            entity.setRoleMap(readRoleMap(event.getSession(), event.getPersister().getEntityName(), event.getId()));
        }
    }

    @SuppressWarnings("unchecked")
    private ID idOf(T entity) {
        return (ID) getSession().getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
    }

    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static RoleMap readRoleMap(SharedSessionContractImplementor session, String entityName, Serializable id) {
        return session.doReturningWork(connection -> {
            RoleMap.Builder builder = RoleMap.builder();
            try (PreparedStatement statement = connection.prepareStatement(
                    "select role_name, user_id, group_id from role_map_entry where entity_name = ? and entity_id = ?")) {
                statement.setString(1, entityName);
                statement.setLong(2, ((Number) id).longValue());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        Role role = Role.getRoleByName(rows.getString(1));
                        long userId = rows.getLong(2);
                        if (!rows.wasNull()) {
                            builder.users(role, new UserRefImpl(null, userId));
                        } else {
                            builder.groups(role, rows.getLong(3));
                        }
                    }
                }
            }
            return builder.build();
        });
    }

    private void writeRoleMap(ID id, RoleMap roleMap) {
        getSession().doWork(connection -> {
            try (PreparedStatement delete = connection.prepareStatement(
                    "delete from role_map_entry where entity_name = ? and entity_id = ?")) {
                delete.setString(1, getEntityName());
                delete.setLong(2, ((Number) id).longValue());
                delete.executeUpdate();
            }
            if (roleMap == null) {
                return;
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "insert into role_map_entry (entity_name, entity_id, role_name, user_id, group_id) values (?, ?, ?, ?, ?)")) {
                for (RoleMapEntry entry : roleMap.getEntries()) {
                    for (UserRef user : entry.getUsers()) {
                        addRow(insert, id, entry.getRole(), user.getId(), null);
                    }
                    for (GroupRef group : entry.getGroups()) {
                        addRow(insert, id, entry.getRole(), null, group.getId());
                    }
                }
                insert.executeBatch();
            }
        });
    }

    private void addRow(PreparedStatement insert, ID id, Role role, Long userId, Long groupId) throws java.sql.SQLException {
        insert.setString(1, getEntityName());
        insert.setLong(2, ((Number) id).longValue());
        insert.setString(3, role.getName());
        insert.setObject(4, userId);
        insert.setObject(5, groupId);
        insert.addBatch();
    }
}
