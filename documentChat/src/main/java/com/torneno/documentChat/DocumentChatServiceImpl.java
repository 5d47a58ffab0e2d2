/*
 * Service layer for chat over knowledge sets: it wraps the DAOs for knowledge sets, conversations,
 * messages, documents, sources and feedback, and adds privilege checks around knowledge sets.
 * Access is granted to admins (system admins or members of the knowledge chat administrators
 * group), to viewers of the system knowledge base, or by the user's role in a knowledge set's role
 * map. Knowledge sets read for callers are first evicted from the DAO, and their role maps are
 * then rebound through kdbRdbmsIdBinder from the relational id form. Role maps can be built from
 * records, changed with an audit log entry, and flattened into RoleMapDefinition entries.
 */
package com.torneno.documentChat;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;
import com.torneno.documentchat.persistence.DocumentChatConversation;
import com.torneno.documentchat.persistence.DocumentChatConversationDao;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatDocumentDao;
import com.torneno.documentchat.persistence.DocumentChatFeedback;
import com.torneno.documentchat.persistence.DocumentChatFeedbackDao;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSetDao;
import com.torneno.documentchat.persistence.DocumentChatMessage;
import com.torneno.documentchat.persistence.DocumentChatMessageDao;
import com.torneno.documentchat.persistence.DocumentChatSource;
import com.torneno.documentchat.persistence.DocumentChatSourceDao;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.user.User;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.security.user.service.UserService;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.cdt.value.RoleMapDefinition;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatServiceImpl implements DocumentChatService {
  private static final Logger LOG = LoggerFactory.getLogger(DocumentChatServiceImpl.class);
  /**
   * Not final, because setDocumentChatKnowledgeSetDao can replace it after construction.
   */
  private DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao;
  private final DocumentChatConversationDao documentChatConversationDao;
  private final DocumentChatMessageDao documentChatMessageDao;
  private final DocumentChatDocumentDao documentChatDocumentDao;
  private final DocumentChatSourceDao documentChatSourceDao;
  private final DocumentChatFeedbackDao documentChatFeedbackDao;
  /**
   * Not final, because setUserService can replace it after construction.
   */
  private UserService userService;
  private final KdbRdbmsIdBinder kdbRdbmsIdBinder;
  private final SecurityContextProvider scp;
  private final SecurityAuditLogger securityAuditLogger;
  private final Supplier<ContentService> contentServiceSupplier;
  private final DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider;
  /**
   * Loaded from ConfigurationFactory in the constructor; setAiSkillConfiguration can replace it
   * later.
   */
  private AiSkillConfiguration aiSkillConfiguration;
  /**
   * Field key that buildRoleMap reads from each role map record to get the role name.
   */
  static final String ROLE_NAME_PARAM = "roleName";
  /**
   * Field key that buildRoleMap reads from each record; its runtime type decides whether the entry
   * is a user or a group.
   */
  static final String USER_OR_GROUP_PARAM = "userOrGroup";

  public DocumentChatServiceImpl(DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao,
                                 DocumentChatConversationDao documentChatConversationDao,
                                 DocumentChatMessageDao documentChatMessageDao,
                                 DocumentChatDocumentDao documentChatDocumentDao,
                                 DocumentChatSourceDao documentChatSourceDao,
                                 DocumentChatFeedbackDao documentChatFeedbackDao,
                                 UserService userService,
                                 KdbRdbmsIdBinder kdbRdbmsIdBinder,
                                 SecurityContextProvider scp,
                                 SecurityAuditLogger securityAuditLogger,
                                 Supplier<ContentService> contentServiceSupplier,
                                 DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider) {
    this.documentChatKnowledgeSetDao = documentChatKnowledgeSetDao;
    this.documentChatConversationDao = documentChatConversationDao;
    this.documentChatMessageDao = documentChatMessageDao;
    this.documentChatDocumentDao = documentChatDocumentDao;
    this.documentChatSourceDao = documentChatSourceDao;
    this.documentChatFeedbackDao = documentChatFeedbackDao;
    this.userService = userService;
    this.kdbRdbmsIdBinder = kdbRdbmsIdBinder;
    this.scp = scp;
    this.securityAuditLogger = securityAuditLogger;
    this.contentServiceSupplier = contentServiceSupplier;
    this.documentChatSystemKnowledgeBaseUuidProvider = documentChatSystemKnowledgeBaseUuidProvider;
    // Read once at construction, so later changes to the factory's configuration are not seen
    // unless the setter is called.
    aiSkillConfiguration = (AiSkillConfiguration) ConfigurationFactory.getConfiguration(AiSkillConfiguration.class);
  }

  @Override
  public UserService getUserService() {
    return userService;
  }

  @Override
  public SecurityContext getSecurityContext() {
    // Asks the provider each time instead of caching, so the result reflects the caller of this
    // call.
    return scp.get();
  }

  @Override
  public void setUserService(UserService us) {
    userService = us;
  }

  @Override
  public void setDocumentChatKnowledgeSetDao(DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao) {
    this.documentChatKnowledgeSetDao = documentChatKnowledgeSetDao;
  }

  @Override
  public void setAiSkillConfiguration(AiSkillConfiguration aiSkillConfiguration) {
    this.aiSkillConfiguration = aiSkillConfiguration;
  }

  public String getEnterpriseCopilotRegion() {
    // This is the value that isEnterpriseCopilotRegionSupported compares against the supported
    // list.
    return aiSkillConfiguration.getEnterpriseCopilotRegion();
  }


  /**
   * Checks if the enterprise Copilot region is supported by the AI Skills configuration.
   *
   * This method retrieves both the current configuration region and the list of supported regions
   * from the AI Skills configuration. It then determines if the current configuration region
   * is part of the supported regions.
   *
   * @return true if the enterprise Copilot region is supported; false otherwise.
   */
  @Override
  public boolean isEnterpriseCopilotRegionSupported() {
    String configurationRegion = getEnterpriseCopilotRegion();
    List<String> supportedConfigurationRegions = aiSkillConfiguration
        .getSupportedEnterpriseCopilotRegions();

    // List.contains compares with equals, so a configured region that differs only in case or
    // spacing counts as unsupported.
    return supportedConfigurationRegions.contains(configurationRegion);
  }


  @Transactional
  @Override
  public DocumentChatKnowledgeSet createKnowledgeSet(DocumentChatKnowledgeSet documentChatKnowledgeSet) throws InsufficientPrivilegesException {
    // Only admins may create a set, because there is no role map yet to check against.
    if (isAdmin()) {
      // The DAO returns the generated id. It is written onto the same instance, which is then
      // returned.
      Long knowledgeSetId = documentChatKnowledgeSetDao.create(documentChatKnowledgeSet);
      documentChatKnowledgeSet.setId(knowledgeSetId);
      return documentChatKnowledgeSet;
    } else {
      // The uuid is null here because the set has not been persisted under any identifier yet.
      throw buildInsufficientPrivilegesException(scp.get().getUserRef().getUsername(), null, ErrorCode.DOCUMENT_CHAT_INSUFFICIENT_PRIVILEGES);
    }
  }

  @Transactional
  @Override
  public void deleteKnowledgeSet(Long id) {
    documentChatKnowledgeSetDao.delete(id);
  }

  @Transactional
  @Override
  public DocumentChatKnowledgeSet getKnowledgeSet(Long id) throws InsufficientPrivilegesException {
    DocumentChatKnowledgeSet knowledgeSet = documentChatKnowledgeSetDao.get(id);
    // A missing knowledge set is returned as null without any check
    if (knowledgeSet != null) {
      // Externalizing runs before the check, so the set is already evicted when the check throws
      // and its rebound role map is never written back.
      externalize(knowledgeSet);
      checkUserHasRolePrivilegesForKnowledgeSet(knowledgeSet, Roles.DOCUMENT_CHAT_VIEWER);
    }
    return knowledgeSet;
  }

  @Transactional
  @Override
  public List<DocumentChatKnowledgeSet> getKnowledgeSetsWithContext(Role minimumRole) {
    // Every returned set is externalized, so callers get evicted entities whose role maps have
    // been rebound.
    List<DocumentChatKnowledgeSet> knowledgeSets = documentChatKnowledgeSetDao.getKnowledgeSetsWithContext(minimumRole);
    if (!knowledgeSets.isEmpty()) {
      knowledgeSets.forEach(this::externalize);
    }
    return knowledgeSets;
  }

  @Override
  @Transactional
  public DocumentChatKnowledgeSet getKnowledgeSetByUuid(String uuid) throws InsufficientPrivilegesException {
    DocumentChatKnowledgeSet knowledgeSet = documentChatKnowledgeSetDao.getKnowledgeSetByUuid(uuid);
    // A missing knowledge set is returned as null without any check
    if (knowledgeSet != null) {
      externalize(knowledgeSet);
      checkUserHasRolePrivilegesForKnowledgeSet(knowledgeSet, Roles.DOCUMENT_CHAT_VIEWER);
    }
    return knowledgeSet;
  }

  @Transactional
  public boolean doesUserHaveKnowledgeChatVisibility() {
    // Checks go from cheapest to most expensive: the admin shortcut first, then sets where the
    // user holds the administrator role, then sets where the user holds the viewer role.
    SecurityContext sc = scp.get();
    // Sys admins and knowledge chat admins always have visibility
    if (sc.isSysAdmin() || sc.getMemberGroupUuids().contains(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid())) {
      return true;
    }

    // Each query also externalizes the sets it returns; that is a side effect of calling
    // getKnowledgeSetsWithContext.
    List<DocumentChatKnowledgeSet> adminKnowledgeSets = getKnowledgeSetsWithContext(Roles.DOCUMENT_CHAT_ADMINISTRATOR);
    if (!adminKnowledgeSets.isEmpty()) {
      return true;
    }

    List<DocumentChatKnowledgeSet> unfilteredKnowledgeSets = getKnowledgeSetsWithContext(Roles.DOCUMENT_CHAT_VIEWER);
    return !unfilteredKnowledgeSets.isEmpty();
  }

  @Transactional
  @Override
  public DocumentChatKnowledgeSet updateKnowledgeSet(DocumentChatKnowledgeSet documentChatKnowledgeSet) throws InsufficientPrivilegesException {
    // The administrator role is checked before the role map is discarded. Role map changes go only
    // through setRoleMap, which also writes an audit entry.
    checkUserHasRolePrivilegesForKnowledgeSet(documentChatKnowledgeSet, Roles.DOCUMENT_CHAT_ADMINISTRATOR);
    // We do not permit the user to update the role map through this method,
    // so discard any changes to the role map by the client
    documentChatKnowledgeSet.discardRoleMap();
    documentChatKnowledgeSetDao.update(documentChatKnowledgeSet);
    return documentChatKnowledgeSet;
  }

  @Transactional
  @Override
  public DocumentChatConversation createConversation(DocumentChatConversation documentChatConversation) {
    // Same create pattern as the other entities: the DAO returns the generated id, which is stored
    // on the argument and returned with it.
    Long conversationId = documentChatConversationDao.create(documentChatConversation);
    documentChatConversation.setId(conversationId);
    return documentChatConversation;
  }

  @Transactional
  @Override
  public DocumentChatConversation updateConversation(DocumentChatConversation documentChatConversation) {
    documentChatConversationDao.update(documentChatConversation);
    return documentChatConversation;
  }

  @Transactional
  @Override
  public DocumentChatConversation getConversation(Long id) {
    return documentChatConversationDao.get(id);
  }

  @Transactional
  @Override
  public List<DocumentChatConversation> getConversations(String username, Integer numberOfDaysRecent) {
    // The username is resolved to a User and its relational id. The cast assumes that getUserRef
    // returns a User for this name.
    Long userId = ((User) userService.getUserRef(username)).getRdbmsId();
    // numberOfDaysRecent is passed through unchanged to the DAO, which applies the recency filter.
    return documentChatConversationDao.getConversationsByUserId(userId, numberOfDaysRecent);
  }

  @Transactional
  @Override
  public DocumentChatMessage createMessage(DocumentChatMessage documentChatMessage) {
    Long messageId = documentChatMessageDao.create(documentChatMessage);
    documentChatMessage.setId(messageId);
    return documentChatMessage;
  }

  @Transactional
  @Override
  public DocumentChatMessage getMessage(Long id) {
    return documentChatMessageDao.get(id);
  }

  @Transactional
  @Override
  public List<DocumentChatMessage> getMessagesByConversationId(Long conversationId) {
    return documentChatMessageDao.getMessagesByConversationId(conversationId, false);
  }

  @Transactional
  @Override
  public DocumentChatMessage getOldestMessageByConversationId(Long conversationId){
    return documentChatMessageDao.getOldestMessageByConversationId(conversationId);
  }

  @Transactional
  @Override
  public DocumentChatDocument createDocument(DocumentChatDocument documentChatDocument) {
    // The generated id from the DAO is set on the same document instance that is returned.
    Long documentId = documentChatDocumentDao.create(documentChatDocument);
    documentChatDocument.setId(documentId);
    return documentChatDocument;
  }

  @Transactional
  @Override
  public DocumentChatDocument getDocument(Long id) {
    return documentChatDocumentDao.get(id);
  }

  @Transactional
  @Override
  public List<DocumentChatDocument> getDocumentsByKnowledgeSetId(Long knowledgeSetId) {
    return documentChatDocumentDao.getDocumentsByKnowledgeSetId(knowledgeSetId);
  }

  @Transactional
  @Override
  public DocumentChatDocument getDocumentByUuid(String uuid) {
    return documentChatDocumentDao.getDocumentByUuid(uuid);
  }

  @Transactional
  @Override
  public DocumentChatSource createSource(DocumentChatSource documentChatSource) {
    // The generated id from the DAO is set on the same source instance that is returned.
    Long sourceId = documentChatSourceDao.create(documentChatSource);
    documentChatSource.setId(sourceId);
    return documentChatSource;
  }

  @Transactional
  @Override
  public DocumentChatSource getSource(Long id) {
    return documentChatSourceDao.get(id);
  }

  @Transactional
  @Override
  public List<DocumentChatSource> getSourcesByMessageId(Long messageId) {
    return documentChatSourceDao.getSourcesByMessageId(messageId, false);
  }

  /**
   * Changes the given instance in place. A null input does nothing.
   */
  private void externalize(DocumentChatKnowledgeSet knowledgeSet) {
    if (knowledgeSet != null) {
      // Prevent side effects, then bind
      documentChatKnowledgeSetDao.evict(knowledgeSet);
      knowledgeSet.setRoleMap(kdbRdbmsIdBinder.bindRoleMapFromRdbmsToK(knowledgeSet.getRoleMap()));
    }
  }

  /**
   * Access is granted on any of three conditions. The first is isAdmin. The second is that the set
   * is the system knowledge base and exactly the viewer role is required (reference comparison).
   * The third is that the user's role name from the DAO satisfies requiredRole within the set's
   * roles. For example, a non-admin asking for the administrator role on the system knowledge base
   * skips the second condition and depends on the third.
   */
  private boolean doesUserHaveRolePrivilegesForKnowledgeSet(DocumentChatKnowledgeSet knowledgeSet, Role requiredRole) {
    return isAdmin() || (knowledgeSet.getKnowledgeBaseUuid().equals(documentChatSystemKnowledgeBaseUuidProvider.getSystemKnowledgeBaseUuid()) && requiredRole == Roles.DOCUMENT_CHAT_VIEWER) || Role.hasSufficientPrivileges(documentChatKnowledgeSetDao.getUserRoleName(knowledgeSet), requiredRole, knowledgeSet.getRoles());
  }

  /**
   * The same test is written inline in doesUserHaveKnowledgeChatVisibility, so the two should
   * change together.
   */
  private boolean isAdmin() {
    SecurityContext sc = scp.get();
    return (sc.isSysAdmin() || sc.getMemberGroupUuids().contains(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid()));
  }

  public InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object uuid, ErrorCode errorCode) {
    // The uuid is also the single element of the message arguments passed with the error code.
    return new InsufficientPrivilegesException(username, uuid, errorCode, new Object[]{uuid});
  }

  @Transactional
  @Override
  public void checkUserHasRolePrivilegesForKnowledgeSet(DocumentChatKnowledgeSet documentChatKnowledgeSet, Role requiredRole) throws InsufficientPrivilegesException {
    // Logs and then throws. Callers such as getKnowledgeSet rely on the throw to stop returning a
    // set the user may not view.
    if (!doesUserHaveRolePrivilegesForKnowledgeSet(documentChatKnowledgeSet, requiredRole)) {
      LOG.error(String.format("Error in DocumentChatService checkUserHasRolePrivilegesForKnowledgeSet - insufficient privileges to access knowledge set with id %d", documentChatKnowledgeSet.getId()));
      throw buildInsufficientPrivilegesException(scp.get().getUserRef().getUsername(), null, ErrorCode.DOCUMENT_CHAT_INSUFFICIENT_PRIVILEGES);
    }
  }

  @Transactional
  @Override
  public DocumentChatFeedback getFeedback(Long id) {
    return documentChatFeedbackDao.get(id);
  }

  @Transactional
  @Override
  public List<DocumentChatFeedback> getSiteFeedback() throws InsufficientPrivilegesException {
    // Site-wide feedback is for admins only. This path throws the no-argument exception rather
    // than the one built with an error code.
    if (!isAdmin()) {
      throw new InsufficientPrivilegesException();
    }
    return documentChatFeedbackDao.getSiteFeedback();
  }

  @Transactional
  @Override
  public List<DocumentChatFeedback> getKnowledgeSetFeedback() {
    // Feedback is limited to the sets where the user holds the administrator role. If there are
    // none, the DAO receives an empty id list.
    List<DocumentChatKnowledgeSet> knowledgeSets = getKnowledgeSetsWithContext(Roles.DOCUMENT_CHAT_ADMINISTRATOR);
    return documentChatFeedbackDao.getFeedbackForKnowledgeSetIds(knowledgeSets.stream().map(DocumentChatKnowledgeSet::getId).collect(Collectors.toList()));
  }

  @Transactional
  @Override
  public DocumentChatFeedback getFeedbackForSystemMessageId(Long systemMessageId) {
    return documentChatFeedbackDao.getFeedbackForSystemMessageId(systemMessageId);
  }

  @Transactional
  @Override
  public DocumentChatFeedback createFeedback(DocumentChatFeedback documentChatFeedback) {
    Long id = documentChatFeedbackDao.create(documentChatFeedback);
    documentChatFeedback.setId(id);
    return documentChatFeedback;
  }

  @Override
  public RoleMap buildRoleMap(com.torneno.core.data.Record[] roleMapEntries)
      throws Exception {
    // Each record is turned into one users or groups call on the builder. An empty array builds an
    // empty role map.
    RoleMap.Builder roleMapBuilder = RoleMap.builder();

    for (com.torneno.core.data.Record roleMapEntry : roleMapEntries) {
      String roleName = roleMapEntry.getValue(ROLE_NAME_PARAM).toString();
      Role role;

      try {
        // A failed role lookup is reported as a plain Exception that carries the offending role
        // name.
        role = Role.getRoleByName(roleName);
      } catch (Exception e) {
        throw new Exception("Exception fetching role with rolename of: " + roleName);
      }

      Value userOrGroupValue = roleMapEntry.getValue(USER_OR_GROUP_PARAM).getRuntimeValue();
      Type userOrGroupValueType = userOrGroupValue.getType();

      // A USERNAME value adds the string username. A GROUP value adds its long id, so a group
      // value of 12 becomes groups(role, 12L). A value of any other type is skipped without an
      // error.
      if (Type.USERNAME.equals(userOrGroupValueType)) {
        String username = userOrGroupValue.toString();
        roleMapBuilder = roleMapBuilder.users(role, username);
      } else if (Type.GROUP.equals(userOrGroupValueType)) {
        Long groupId = userOrGroupValue.longValue();
        roleMapBuilder = roleMapBuilder.groups(role, groupId);
      }
    }

    return roleMapBuilder.build();
  }


  /**
   * Throws instead of returning null, unlike getKnowledgeSet. The role map operations below need
   * an existing set to check privileges on.
   */
  private DocumentChatKnowledgeSet requireExistingKnowledgeSet(Long id) throws ObjectNotFoundException {
    DocumentChatKnowledgeSet documentChatKnowledgeSet = documentChatKnowledgeSetDao.get(id);
    if (documentChatKnowledgeSet == null) {
      throw new ObjectNotFoundException(id, ErrorCode.PERSISTED_NOT_FOUND);
    }
    return documentChatKnowledgeSet;
  }


  @Transactional
  @Override
  public RoleMap getRoleMap(Long id) throws ObjectNotFoundException, InsufficientPrivilegesException {
    // The set is not externalized here. Only the returned copy of the role map is rebound, and the
    // entity keeps its relational ids.
    DocumentChatKnowledgeSet documentChatKnowledgeSet = requireExistingKnowledgeSet(id);
    // Reading a role map needs the administrator role, unless the caller is an admin.
    if (doesUserHaveRolePrivilegesForKnowledgeSet(documentChatKnowledgeSet, Roles.DOCUMENT_CHAT_ADMINISTRATOR)) {
      RoleMap rdbmsRm = documentChatKnowledgeSet.getRoleMap();
      return kdbRdbmsIdBinder.bindRoleMapFromRdbmsToK(rdbmsRm);
    }
    LOG.error(String.format("Unable to retrieve role map - insufficient privileges to access knowledge set with id %d", documentChatKnowledgeSet.getId()));
    throw new InsufficientPrivilegesException();
  }

  @Transactional
  @Override
  @EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
  public DocumentChatKnowledgeSet setRoleMap(Long id, RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException {
    // The incoming role map is converted to relational ids before the lookup. A null role map is
    // passed to the DAO as null.
    RoleMap rdbmsRm = roleMap == null ? null : kdbRdbmsIdBinder.bindRoleMapFromKToRdbms(roleMap);
    DocumentChatKnowledgeSet documentChatKnowledgeSet = requireExistingKnowledgeSet(id);
    if (doesUserHaveRolePrivilegesForKnowledgeSet(documentChatKnowledgeSet, Roles.DOCUMENT_CHAT_ADMINISTRATOR)) {
      // The DAO returns the change result. It is filled with the set's name, its numeric id as a
      // string, a non-system flag and the acting username, then audit logged only after the update
      // succeeded.
      EntityRoleMapUpdateResult updateResult = documentChatKnowledgeSetDao.setRoleMap(documentChatKnowledgeSet, rdbmsRm);
      updateResult.setName(documentChatKnowledgeSet.getName());
      updateResult.setObjectUuid(documentChatKnowledgeSet.getId().toString());
      updateResult.setIsSystem(false);
      updateResult.setUser(scp.get().getUserRef().getUsername());
      securityAuditLogger.logUpdate(updateResult);
      return documentChatKnowledgeSet;
    }
    LOG.error(String.format("Unable to set new role map - insufficient privileges to access knowledge set with id %d", documentChatKnowledgeSet.getId()));
    throw new InsufficientPrivilegesException();
  }

  @Override
  public RoleMapDefinition toRoleMapDefinition(RoleMap roleMap) {
    // Inheritance is turned off for the definition, and every entry built below is also marked not
    // inherited.
    RoleMapDefinition definition = new RoleMapDefinition();
    definition.setEntries(buildCdtRoleMapEntries(roleMap.getEntries()));
    definition.setInherit(false);
    return definition;
  }

  /**
   * Flattens each role entry into one CDT entry per user and one per group. For example, a viewer
   * entry with users a and b and group 7 gives three entries, each named with the viewer role.
   * Null or empty user and group sets add nothing.
   */
  private List<com.torneno.type.cdt.value.RoleMapEntry> buildCdtRoleMapEntries(final Set<RoleMapEntry> roleMapEntries) {
    List<com.torneno.type.cdt.value.RoleMapEntry> entries = new ArrayList<>();
    for (RoleMapEntry roleMapEntry : roleMapEntries) {
      String role = roleMapEntry.getRole().getName();
      Set<UserRef> users = roleMapEntry.getUsers();
      if (users != null && !users.isEmpty()) {
        for (UserRef userRef : users) {
          com.torneno.type.cdt.value.RoleMapEntry entry = newUserEntry(role, userRef.getUsername(), false);
          entries.add(entry);
        }
      }
      Set<GroupRef> groups = roleMapEntry.getGroups();
      if (groups != null && !groups.isEmpty()) {
        for (GroupRef groupRef : groups) {
          com.torneno.type.cdt.value.RoleMapEntry entry = newGroupEntry(role, groupRef.getId(), false);
          entries.add(entry);
        }
      }
    }
    return entries;
  }

  /**
   * Wraps the numeric group id in a GroupRefImpl inside a UserOrGroup, matching the GROUP branch
   * of buildRoleMap.
   */
  private static com.torneno.type.cdt.value.RoleMapEntry newGroupEntry(String roleName, Long id, boolean inherited) {
    com.torneno.type.cdt.value.RoleMapEntry entry = new com.torneno.type.cdt.value.RoleMapEntry();
    entry.setRoleName(roleName);
    entry.setUserOrGroup(new UserOrGroup(new GroupRefImpl(id)));
    entry.setInherited(inherited);
    return entry;
  }

  /**
   * Wraps the username in a UserRefImpl with a null second argument, matching the USERNAME branch
   * of buildRoleMap.
   */
  private static com.torneno.type.cdt.value.RoleMapEntry newUserEntry(String roleName, String username, boolean inherited) {
    com.torneno.type.cdt.value.RoleMapEntry entry = new com.torneno.type.cdt.value.RoleMapEntry();
    entry.setRoleName(roleName);
    entry.setUserOrGroup(new UserOrGroup(new UserRefImpl(username, null)));
    entry.setInherited(inherited);
    return entry;
  }
}
