/*
 * Persistent knowledge set. It holds the uuid of the AI knowledge base it maps to, a name,
 * description, folder and status, and the audit fields. A role map gives users and groups the
 * viewer or administrator role. The role map is not a column; it travels with the object in memory
 * only, and the DAO test stores it through the DAO's own setRoleMap. Every instance reports the
 * same two roles. Fields are filled through the nested builder; afterwards only the status, the
 * modification data and the role map can change.
 */
package com.torneno.documentchat.persistence;

import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A knowledge set: a folder of documents indexed by a knowledge base of the AI service, secured by a role map.
 */
@Entity
public class DocumentChatKnowledgeSet implements HasRoleMap {
    /** The roles of a knowledge set, ascending. */
    public static final ImmutableSet<Role> ALL_ROLES = ImmutableSet.of(Roles.DOCUMENT_CHAT_VIEWER, Roles.DOCUMENT_CHAT_ADMINISTRATOR);

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The DAO test gives one set the uuid named as the system knowledge base. With chat-with-all
     * on, viewers are expected to see that set first.
     */
    private String knowledgeBaseUuid;
    private String name;
    @Column(length = 65535)
    private String description;
    private String folderId;
    private Long statusId;
    private Long createdBy;
    private long createdOnLong;
    private Long modifiedBy;
    private long modifiedOnLong;
    /**
     * Transient, so JPA neither reads nor writes it; it is null on this object until setRoleMap is
     * called.
     */
    @Transient
    private RoleMap roleMap;

    public static DocumentChatKnowledgeSetBuilder builder() {
        return new DocumentChatKnowledgeSetBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKnowledgeBaseUuid() {
        return knowledgeBaseUuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFolderId() {
        return folderId;
    }

    public Long getStatusId() {
        return statusId;
    }

    /**
     * Together with setModifiedBy and setModifiedOn, this is the only way to change a stored set's
     * own columns after it is built.
     */
    public void setStatusId(Long statusId) {
        this.statusId = statusId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * modifiedOn must not be null; only its epoch milliseconds are kept.
     */
    public void setModifiedOn(Timestamp modifiedOn) {
        this.modifiedOnLong = modifiedOn.getTime();
    }

    @Override
    public RoleMap getRoleMap() {
        return roleMap;
    }

    @Override
    public void setRoleMap(RoleMap roleMap) {
        this.roleMap = roleMap;
    }

    /** Drops the role map held by this object, so that an update leaves the stored one as it is. */
    public void discardRoleMap() {
        this.roleMap = null;
    }

    @Override
    public ImmutableSet<Role> getRoles() {
        return ALL_ROLES;
    }

    /**
     * The setters write into one instance and build returns it without copying. The role map
     * cannot be set here, so it stays null until setRoleMap is called.
     */
    public static class DocumentChatKnowledgeSetBuilder {
        private final DocumentChatKnowledgeSet knowledgeSet = new DocumentChatKnowledgeSet();

        public DocumentChatKnowledgeSetBuilder setKnowledgeBaseUuid(String knowledgeBaseUuid) {
            knowledgeSet.knowledgeBaseUuid = knowledgeBaseUuid;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setName(String name) {
            knowledgeSet.name = name;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setDescription(String description) {
            knowledgeSet.description = description;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setFolderId(String folderId) {
            knowledgeSet.folderId = folderId;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setStatusId(Long statusId) {
            knowledgeSet.statusId = statusId;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setCreatedBy(Long createdBy) {
            knowledgeSet.createdBy = createdBy;
            return this;
        }

        /**
         * createdOn must not be null, because getTime is called on it.
         */
        public DocumentChatKnowledgeSetBuilder setCreatedOn(Timestamp createdOn) {
            knowledgeSet.createdOnLong = createdOn.getTime();
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setModifiedBy(Long modifiedBy) {
            knowledgeSet.modifiedBy = modifiedBy;
            return this;
        }

        public DocumentChatKnowledgeSetBuilder setModifiedOn(Timestamp modifiedOn) {
            knowledgeSet.modifiedOnLong = modifiedOn.getTime();
            return this;
        }

        public DocumentChatKnowledgeSet build() {
            return knowledgeSet;
        }
    }
}
