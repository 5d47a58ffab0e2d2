/*
 * Lists knowledge sets from the caller's security context and a feature toggle, on top of role-map
 * persistence. Ordinary users get a role-filtered query built from a required role and the ordered
 * set of all knowledge set roles. System admins and members of the knowledge chat administrators
 * group get every set. When the chat-with-all toggle is on, the set whose knowledge base uuid
 * matches the provider's uuid is kept out of the admin list. That set can then be put first for
 * viewer-level requests.
 */
package com.torneno.documentchat.persistence;

import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoWithRoleMapHbImpl;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DocumentChatKnowledgeSetDaoHbImpl extends GenericDaoWithRoleMapHbImpl<DocumentChatKnowledgeSet, Long> implements DocumentChatKnowledgeSetDao {
	private DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider;
	private FeatureToggleClient featureToggleClient;

	/**
	 * Leaves the uuid provider and toggle client null, so getKnowledgeSetsWithContext cannot run
	 * on an instance built this way.
	 */
	public DocumentChatKnowledgeSetDaoHbImpl(DaoContext daoContext) {
		super(daoContext);
	}

	public DocumentChatKnowledgeSetDaoHbImpl(DaoContext daoContext, KdbRdbmsIdBinder kdbRdbmsIdBinder, DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider, FeatureToggleClient featureToggleClient) {
		super(daoContext);

		super.setKdbRdbmsIdBinder(kdbRdbmsIdBinder);
		this.documentChatSystemKnowledgeBaseUuidProvider = documentChatSystemKnowledgeBaseUuidProvider;
		this.featureToggleClient = featureToggleClient;
	}

	public SecurityContext getSecurityContext() {
		return super.getSecurityContext();
	}

	public List<DocumentChatKnowledgeSet> getKnowledgeSetsWithContext(Role minimumRole) {
		SecurityContext sc = getSecurityContext();
		List<DocumentChatKnowledgeSet> queriedKnowledgeSets;
		// Read once, so both branches below see the same toggle value.
		boolean isChatWithAll = featureToggleClient.isFeatureEnabled("ae.document-chat.chat-with-all");

		if (!sc.isSysAdmin() && !sc.getMemberGroupUuids().contains(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid())) {
			// A null minimumRole falls back to the viewer role for filtering only; the later check
			// compares the original argument.
			Criteria criteria = newFilterCriteriaWithAccess(minimumRole == null ? Roles.DOCUMENT_CHAT_VIEWER : minimumRole, DocumentChatKnowledgeSet.ALL_ROLES);
			criteria.addOrder(Order.desc("id"));
			queriedKnowledgeSets = criteria.list();
		} else {
			queriedKnowledgeSets = super.getAll();
			if (isChatWithAll && documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid() != null) {
				queriedKnowledgeSets.removeIf(knowledgeSet -> knowledgeSet.getKnowledgeBaseUuid().equals(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid()));
			}
		}

		// Compared by reference, so only an explicit viewer role triggers this. An empty result
		// gets no system set added: a user with no accessible sets sees none.
		if (!queriedKnowledgeSets.isEmpty() && minimumRole == Roles.DOCUMENT_CHAT_VIEWER && isChatWithAll) {
			DocumentChatKnowledgeSet systemKnowledgeSet = getKnowledgeSetByUuid(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid());
			if (systemKnowledgeSet != null) {
				queriedKnowledgeSets.add(0, systemKnowledgeSet);
			}
		}
		return queriedKnowledgeSets;
	}

	public DocumentChatKnowledgeSet getKnowledgeSetByUuid(String uuid) {
		Session s = getSession();
		Criteria criteria = s.createCriteria(getEntityName());
		// Matches the knowledge base uuid, not a set id; the first row is taken without any
		// ordering.
		criteria.add(Restrictions.in("knowledgeBaseUuid", new Object[] {uuid}));
		List<DocumentChatKnowledgeSet> result = criteria.list();

		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

	private Criteria newFilterCriteriaWithAccess(Role knowledgeSetRequiredRole, ImmutableSet<Role> ascendingKnowledgeSetRoles) {
		SecurityContext sc = getSecurityContext();
		Criteria filterCriteria = newCriteriaWithJoinedRoleMapUsersAndGroups();
		Criterion inKnowledgeSetRoleAndUser = newFilterCriterion(sc, knowledgeSetRequiredRole, ascendingKnowledgeSetRoles);
		filterCriteria.add(inKnowledgeSetRoleAndUser);
		return filterCriteria;
	}
}
