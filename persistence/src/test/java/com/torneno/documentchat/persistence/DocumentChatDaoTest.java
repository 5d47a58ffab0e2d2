/*
 * Exercises the document chat DAOs against an in-memory H2 database behind a Spring context built
 * once for the whole class. Each DAO call runs in its own transaction through inTx. The current
 * user is switched through the security context before calls whose results depend on who asks. The
 * context and the database outlive single tests, so rows from one test stay visible to the others.
 * Each test's assertions therefore select rows by ids, users or knowledge sets that the other
 * tests do not use.
 */
package com.torneno.documentchat.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.config.AppianPersistenceDaoProvider;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;
import com.torneno.documentChatTools.DocumentChatToolsSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.User;
import com.torneno.security.user.service.KdbRdbmsIdBinder;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class DocumentChatDaoTest {
    private static AnnotationConfigApplicationContext context;
    private static TransactionTemplate tx;
    private static AppianPersistenceDaoProvider daos;
    private static DocumentChatKnowledgeSetDao knowledgeSetDao;
    private static KdbRdbmsIdBinder binder;

    /**
     * Adds the knowledge set DAO to the imported persistence and tools configurations. It is built
     * by hand here, while the other DAOs come from AppianPersistenceDaoProvider.
     */
    @Configuration
    @Import({AppianPersistenceSpringConfig.class, DocumentChatToolsSpringConfig.class})
    static class Config {
        // The DAO gets the system uuid provider and the feature toggle client. The last test
        // changes the uuid setting and the chat-with-all toggle and expects this DAO's results to
        // change.
        @Bean
        DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao(DaoContext daoContext, KdbRdbmsIdBinder kdbRdbmsIdBinder,
                DocumentChatSystemKnowledgeBaseUuidProvider uuidProvider, FeatureToggleClient featureToggleClient) {
            return new DocumentChatKnowledgeSetDaoHbImpl(daoContext, kdbRdbmsIdBinder, uuidProvider, featureToggleClient);
        }
    }

    @BeforeAll
    static void start() {
        // The URL must be set before the context on the next line is built. DB_CLOSE_DELAY=-1
        // keeps the named in-memory database alive after its last connection closes, so data
        // survives between transactions.
        System.setProperty(AppianPersistenceSpringConfig.JDBC_URL_SETTING, "jdbc:h2:mem:daoTest;DB_CLOSE_DELAY=-1");
        context = new AnnotationConfigApplicationContext(Config.class);
        tx = new TransactionTemplate(context.getBean(HibernateTransactionManager.class));
        daos = context.getBean(AppianPersistenceDaoProvider.class);
        knowledgeSetDao = context.getBean(DocumentChatKnowledgeSetDao.class);
        binder = context.getBean(KdbRdbmsIdBinder.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        System.clearProperty(AppianPersistenceSpringConfig.JDBC_URL_SETTING);
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("ae.document-chat.chat-with-all");
        System.clearProperty("conf.documentChat.systemKnowledgeBaseUuid");
    }

    /**
     * Runs work in a new transaction and returns its result. The template commits when work
     * returns and rolls back if it throws a runtime exception.
     */
    private static <T> T inTx(Supplier<T> work) {
        return tx.execute(status -> work.get());
    }

    private static Timestamp daysAgo(int days) {
        return new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    /**
     * Makes the named user current for the DAO calls that follow. Returns that user's rdbms id,
     * the value the createdBy fields and the user-keyed queries take.
     */
    private static long as(String username) {
        return SecurityContextProvider.setCurrentUser(username).getRdbmsId();
    }

    @Test
    void conversationsOfRecentDaysNewestFirstAndOldConversationsAndFeedbackDeleted() {
        DocumentChatConversationDao conversations = daos.getDao(DocumentChatConversationDao.class);
        DocumentChatFeedbackDao feedback = daos.getDao(DocumentChatFeedbackDao.class);
        long user = as("conversationUser");
        // Conversations are 10, 2 and 0 days old and feedback is 10 and 1 day old, so a 5-day
        // cutoff separates the oldest of each from the rest.
        Long old = inTx(() -> conversations.create(DocumentChatConversation.builder().setKnowledgeSetId(1L).setCreatedBy(user)
                .setCreatedOn(daysAgo(10)).setModifiedBy(user).setModifiedOn(daysAgo(10)).build()));
        Long recent = inTx(() -> conversations.create(DocumentChatConversation.builder().setKnowledgeSetId(1L).setCreatedBy(user)
                .setCreatedOn(daysAgo(2)).setModifiedBy(user).setModifiedOn(daysAgo(2)).build()));
        Long newest = inTx(() -> conversations.create(DocumentChatConversation.builder().setKnowledgeSetId(1L).setCreatedBy(user)
                .setCreatedOn(daysAgo(0)).setModifiedBy(user).setModifiedOn(daysAgo(0)).build()));
        Long oldFeedback = inTx(() -> feedback.create(DocumentChatFeedback.builder().setKnowledgeSetId(600L).setRating(1L).setFeedback("old")
                .setCreatedBy(user).setCreatedOn(daysAgo(10)).build()));
        Long newFeedback = inTx(() -> feedback.create(DocumentChatFeedback.builder().setKnowledgeSetId(600L).setRating(1L).setFeedback("new")
                .setCreatedBy(user).setCreatedOn(daysAgo(1)).build()));

        // With a 5-day window, the 10-day-old conversation is left out and the others come newest
        // first.
        assertEquals(List.of(newest, recent), ids(inTx(() -> conversations.getConversationsByUserId(user, 5)), DocumentChatConversation::getId));
        assertEquals(List.of(), inTx(() -> conversations.getConversationsByUserId(as("otherUser"), 5)));

        // Both deletions use the same 5-day cutoff in one transaction; the lambda returns null
        // only because inTx takes a Supplier.
        inTx(() -> {
            conversations.deleteOldConversations(5);
            feedback.deleteOldFeedback(5);
            return null;
        });
        // With a null limit, the result is expected to be exactly the two conversations younger
        // than 5 days, which shows that only the old one was deleted.
        assertEquals(List.of(newest, recent), ids(inTx(() -> conversations.getConversationsByUserId(user, null)), DocumentChatConversation::getId));
        assertNull(inTx(() -> conversations.get(old)));
        assertNull(inTx(() -> feedback.get(oldFeedback)));
        assertEquals("new", inTx(() -> feedback.get(newFeedback)).getFeedback());
    }

    @Test
    void messagesOfAConversationInBothOrdersTheOldestAndTheSourcesOfAMessage() {
        DocumentChatMessageDao messages = daos.getDao(DocumentChatMessageDao.class);
        DocumentChatSourceDao sources = daos.getDao(DocumentChatSourceDao.class);
        // Three messages in conversation 77, each created in its own transaction in list order, so
        // created holds their ids oldest first.
        List<Long> created = List.of("question", "answer", "follow-up").stream()
                .map(text -> inTx(() -> messages.create(DocumentChatMessage.builder().setConversationId(77L).setMessageText(text)
                        .setRoleId(1L).setCreatedBy(1L).setCreatedOn(daysAgo(0)).build())))
                .collect(Collectors.toList());
        inTx(() -> messages.create(DocumentChatMessage.builder().setConversationId(78L).setMessageText("elsewhere").setRoleId(1L)
                .setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));
        Long first = inTx(() -> sources.create(DocumentChatSource.builder().setMessageId(created.get(1)).setDocumentId(5L)
                .setSourceText("passage one").setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));
        Long second = inTx(() -> sources.create(DocumentChatSource.builder().setMessageId(created.get(1)).setDocumentId(6L)
                .setSourceText("passage two").setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));

        // Passing true yields creation order; false yields the reverse, and conversation 78's
        // message appears in neither.
        assertEquals(created, ids(inTx(() -> messages.getMessagesByConversationId(77L, true)), DocumentChatMessage::getId));
        assertEquals(List.of(created.get(2), created.get(1), created.get(0)),
                ids(inTx(() -> messages.getMessagesByConversationId(77L, false)), DocumentChatMessage::getId));
        assertEquals("question", inTx(() -> messages.getOldestMessageByConversationId(77L)).getMessageText());
        // Conversation 79 has no messages, so the oldest-message lookup returns null.
        assertNull(inTx(() -> messages.getOldestMessageByConversationId(79L)));
        // With false, the two sources of the answer come newest first: second before first.
        assertEquals(List.of(second, first), ids(inTx(() -> sources.getSourcesByMessageId(created.get(1), false)), DocumentChatSource::getId));
    }

    @Test
    void documentsByUuidAndByKnowledgeSet() {
        DocumentChatDocumentDao documents = daos.getDao(DocumentChatDocumentDao.class);
        // Two documents in knowledge set 900 and one in 901; set 900's list must come newest first
        // and leave out the document of 901.
        Long first = inTx(() -> documents.create(DocumentChatDocument.builder().setDocumentId(11L).setDocumentUuid("uuid-1")
                .setKnowledgeSetId(900L).setUploadedBy(1L).setUploadedOn(daysAgo(0)).build()));
        Long second = inTx(() -> documents.create(DocumentChatDocument.builder().setDocumentId(12L).setDocumentUuid("uuid-2")
                .setKnowledgeSetId(900L).setUploadedBy(1L).setUploadedOn(daysAgo(0)).build()));
        inTx(() -> documents.create(DocumentChatDocument.builder().setDocumentId(13L).setDocumentUuid("uuid-3")
                .setKnowledgeSetId(901L).setUploadedBy(1L).setUploadedOn(daysAgo(0)).build()));

        assertEquals(List.of(second, first), ids(inTx(() -> documents.getDocumentsByKnowledgeSetId(900L)), DocumentChatDocument::getId));
        assertEquals(12L, inTx(() -> documents.getDocumentByUuid("uuid-2")).getDocumentId());
        assertNull(inTx(() -> documents.getDocumentByUuid("missing")));
    }

    @Test
    void siteFeedbackFeedbackOfKnowledgeSetsAndLatestFeedbackOfASystemMessage() {
        DocumentChatFeedbackDao feedback = daos.getDao(DocumentChatFeedbackDao.class);
        // One site feedback row with no knowledge set, then three rows with knowledge sets; the
        // first two share system message 2 but belong to sets 501 and 502.
        Long site = inTx(() -> feedback.create(DocumentChatFeedback.builder().setRating(-1L).setFeedback("site")
                .setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));
        Long first = inTx(() -> feedback.create(DocumentChatFeedback.builder().setKnowledgeSetId(501L).setUserMessageId(1L)
                .setSystemMessageId(2L).setRating(0L).setFeedback("first").setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));
        Long latest = inTx(() -> feedback.create(DocumentChatFeedback.builder().setKnowledgeSetId(502L).setUserMessageId(1L)
                .setSystemMessageId(2L).setRating(1L).setFeedback("latest").setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));
        inTx(() -> feedback.create(DocumentChatFeedback.builder().setKnowledgeSetId(503L).setRating(1L).setFeedback("other set")
                .setCreatedBy(1L).setCreatedOn(daysAgo(0)).build()));

        // Only the row without a knowledge set counts as site feedback, so rows carrying set 600
        // from the first test are excluded too.
        assertEquals(List.of(site), ids(inTx(feedback::getSiteFeedback), DocumentChatFeedback::getId));
        assertEquals(List.of(latest, first), ids(inTx(() -> feedback.getFeedbackForKnowledgeSetIds(List.of(501L, 502L))), DocumentChatFeedback::getId));
        // Two rows share system message 2, and the one created later is returned; a message
        // without feedback gives null.
        assertEquals(latest, inTx(() -> feedback.getFeedbackForSystemMessageId(2L)).getId());
        assertNull(inTx(() -> feedback.getFeedbackForSystemMessageId(3L)));
    }

    @Test
    void knowledgeSetsWithContextFollowTheUsersRolesDirectlyOrThroughGroups() {
        // Creates the group Readers and adds its id to groupReader's group ids; the assertions
        // below expect that user to gain roles through the group.
        long groupId = new ExtendedGroupService().createGroup("Readers").getId();
        SecurityContextProvider.setCurrentUser("groupReader").getGroupIds().add(groupId);
        // Four sets: one viewed by the user viewer, one viewed by the group, one administered by
        // setAdmin and also viewed by the group, and one with no role map whose uuid the second
        // half names as the system knowledge base.
        Long viewedByUser = createKnowledgeSet("user-viewed", RoleMap.builder().users(Roles.DOCUMENT_CHAT_VIEWER, "viewer").build());
        Long viewedByGroup = createKnowledgeSet("group-viewed", RoleMap.builder().groups(Roles.DOCUMENT_CHAT_VIEWER, groupId).build());
        Long administered = createKnowledgeSet("administered", RoleMap.builder().users(Roles.DOCUMENT_CHAT_ADMINISTRATOR, "setAdmin")
                .groups(Roles.DOCUMENT_CHAT_VIEWER, groupId).build());
        Long system = createKnowledgeSet("system-uuid", null);

        as("viewer");
        // viewer sees its set under the viewer role and nothing under the administrator role, and
        // its role name on that set is documentChatViewer.
        assertEquals(List.of(viewedByUser), setIds(Roles.DOCUMENT_CHAT_VIEWER));
        assertEquals(List.of(), setIds(Roles.DOCUMENT_CHAT_ADMINISTRATOR));
        assertEquals("documentChatViewer", roleName(viewedByUser));
        as("groupReader");
        assertEquals(List.of(administered, viewedByGroup), setIds(Roles.DOCUMENT_CHAT_VIEWER));
        as("setAdmin");
        // The administrator role also makes the set appear in setAdmin's viewer-role list.
        assertEquals(List.of(administered), setIds(Roles.DOCUMENT_CHAT_VIEWER));
        assertEquals(List.of(administered), setIds(Roles.DOCUMENT_CHAT_ADMINISTRATOR));
        assertEquals("documentChatAdministrator", roleName(administered));
        as("nobody");
        assertEquals(List.of(), setIds(Roles.DOCUMENT_CHAT_VIEWER));
        assertNull(roleName(viewedByUser));

        // Turns on chat-with-all and names system-uuid as the system knowledge base; the lists
        // below are expected to change.
        System.setProperty("ae.document-chat.chat-with-all", "true");
        System.setProperty("conf.documentChat.systemKnowledgeBaseUuid", "system-uuid");
        as("viewer");
        // viewer now sees the system set first, ahead of its own set, even though the system set
        // has no role map.
        assertEquals(List.of(system, viewedByUser), setIds(Roles.DOCUMENT_CHAT_VIEWER));
        // The filter keeps ids from viewedByUser upward. The system set's id is also in that
        // range, yet the expected list holds only the three role-mapped sets, in creation order.
        as("administrator");
        List<Long> all = setIds(Roles.DOCUMENT_CHAT_ADMINISTRATOR);
        assertEquals(List.of(viewedByUser, viewedByGroup, administered), all.stream().filter(id -> id >= viewedByUser).collect(Collectors.toList()));
        assertEquals(system, setIds(Roles.DOCUMENT_CHAT_VIEWER).get(0));
    }

    /**
     * Creates a set and, when a role map is given, converts it with the binder and stores it in
     * the same transaction; a null role map leaves the set without one.
     */
    private static Long createKnowledgeSet(String uuid, RoleMap roleMap) {
        return inTx(() -> {
            DocumentChatKnowledgeSet knowledgeSet = DocumentChatKnowledgeSet.builder().setKnowledgeBaseUuid(uuid).setName(uuid)
                    .setDescription("").setFolderId("1").setStatusId(1L).setCreatedBy(1L).setCreatedOn(daysAgo(0))
                    .setModifiedBy(1L).setModifiedOn(daysAgo(0)).build();
            Long id = knowledgeSetDao.create(knowledgeSet);
            if (roleMap != null) {
                knowledgeSetDao.setRoleMap(knowledgeSet, binder.bindRoleMapFromKToRdbms(roleMap));
            }
            return id;
        });
    }

    private static List<Long> setIds(com.torneno.security.acl.Role role) {
        return ids(inTx(() -> knowledgeSetDao.getKnowledgeSetsWithContext(role)), DocumentChatKnowledgeSet::getId);
    }

    /**
     * Loads the set by id and asks the DAO for the current user's role name on it; the test
     * expects null when the user holds no role.
     */
    private static String roleName(Long knowledgeSetId) {
        return inTx(() -> knowledgeSetDao.getUserRoleName(knowledgeSetDao.get(knowledgeSetId)));
    }

    /**
     * Maps entities to their ids and keeps their order, so the assertions check order as well as
     * membership.
     */
    private static <T> List<Long> ids(List<T> entities, java.util.function.Function<T, Long> id) {
        return entities.stream().map(id).collect(Collectors.toList());
    }
}
