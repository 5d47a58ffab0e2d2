/*
 * Tests the document chat reactions and functions that store and read conversations, messages,
 * feedback and knowledge set security. All tests use one DocumentChatHost, built before the first
 * test and closed after the last. Setup writes, as administrator, one knowledge set with two
 * documents, which the tests share. Writes go through host.react with reaction keys and reads go
 * through host.call with function names. Each runs as whichever user host.as chose last. Tests
 * that switch user switch back to administrator at their end, since the host and its database
 * persist across the class.
 */
package com.torneno.documentChat;

import static com.torneno.documentChat.DocumentChatHost.list;
import static com.torneno.documentChat.DocumentChatHost.map;
import static com.torneno.documentChat.DocumentChatHost.now;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.acl.Roles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class DocumentChatConversationJobsTest {
    /**
     * Shared by every test in the class, so data one test writes is visible to the others.
     */
    private static DocumentChatHost host;
    private static ImmutableDictionary knowledgeSet;
    private static ImmutableDictionary[] documents;

    @BeforeAll
    static void start() throws Exception {
        host = new DocumentChatHost("conversationJobs");
        host.as("administrator");
        // The result holds the stored knowledge set and its stored documents, which are kept for
        // all tests.
        ImmutableDictionary written = host.writeKnowledgeSet("Conversations", "Badges are renewed every year.", "Lunch is at noon.");
        knowledgeSet = map(written.get("knowledgeSet"));
        documents = list(written.get("documents"));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static Value user(String username) {
        return Type.USERNAME.valueOf(username);
    }

    /**
     * With an id argument the reaction updates that conversation, and without one it creates a new
     * one. Only id[0] is used. Both branches set the knowledge set and stamp creator and modifier
     * with the same user.
     */
    private static ImmutableDictionary writeConversation(String username, Object... id) {
        return map(host.react("document_chat_write_conversation_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                id.length > 0 ? new Object[] {"id", id[0], "knowledgeSetId", knowledgeSet.get("id"), "createdBy", user(username),
                        "createdOn", now(), "modifiedBy", user(username), "modifiedOn", now()}
                        : new Object[] {"knowledgeSetId", knowledgeSet.get("id"), "createdBy", user(username), "createdOn", now(),
                        "modifiedBy", user(username), "modifiedOn", now()}))));
    }

    /**
     * roleId is sent as an INTEGER value; the tests use 1 for questions and 2 for answers. The
     * result holds the stored message and its stored sources.
     */
    private static ImmutableDictionary writeMessage(Value conversationId, String text, long roleId, ImmutableDictionary... sources) {
        return map(host.react("document_chat_write_message_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                "conversationId", conversationId, "messageText", Type.STRING.valueOf(text), "roleId", Type.INTEGER.valueOf((int) roleId),
                "createdBy", user("administrator"), "createdOn", now(), "sources", Type.LIST_OF_MAP.valueOf(sources)))));
    }

    /**
     * Builds one source entry pointing at a stored document by its id, in the shape writeMessage
     * passes on.
     */
    private static ImmutableDictionary source(ImmutableDictionary document, String text) {
        return ImmutableDictionary.of("documentId", document.get("id"), "sourceText", Type.STRING.valueOf(text),
                "createdBy", user("administrator"), "createdOn", now());
    }

    private static ImmutableDictionary writeFeedback(Value knowledgeSetId, Value systemMessageId, String text) {
        // The system message id is also sent as userMessageId, and the rating is always 1.
        return map(host.react("document_chat_write_user_feedback_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                "knowledgeSetId", knowledgeSetId, "userMessageId", systemMessageId, "systemMessageId", systemMessageId,
                "rating", Type.INTEGER.valueOf(1), "feedback", Type.STRING.valueOf(text), "createdBy", user("administrator"),
                "createdOn", now()))));
    }

    private static List<String> field(Value rows, String name) {
        // Collects one key of each row as a string, keeping the row order of the returned list.
        return Arrays.stream(list(rows)).map(row -> row.get(name).toString()).collect(Collectors.toList());
    }

    @Test
    void writeConversationCreatesThenUpdatesAndTheCreatorListsItsRecentConversations() throws Exception {
        host.as("chatter");
        // Written as chatter, a user no other test writes as, so chatter's listing holds only this
        // conversation.
        ImmutableDictionary created = writeConversation("chatter");
        ImmutableDictionary updated = writeConversation("chatter", created.get("id"));

        // Updating keeps the id of the conversation created just before it.
        assertEquals(created.get("id").longValue(), updated.get("id").longValue());
        assertEquals(List.of(created.get("id").toString()), field(host.call("documentChatGetConversations", Type.INTEGER.valueOf(7)), "id"));
        assertEquals("chatter", list(host.call("documentChatGetConversations", Type.INTEGER.valueOf(7)))[0].get("createdBy").toString());
        host.as("someoneElse");
        // Another user sees none of chatter's conversations, so the listing is limited to the
        // caller's own.
        assertEquals(0, list(host.call("documentChatGetConversations", Type.INTEGER.valueOf(7))).length);
        host.as("administrator");
    }

    @Test
    void writeMessageStoresSourcesAndMessagesAreReadBackNewestFirstOldestAndById() throws Exception {
        Value conversationId = writeConversation("administrator").get("id");
        // The question carries no sources. The answer cites both documents, first documents[0] and
        // then documents[1].
        ImmutableDictionary question = map(writeMessage(conversationId, "How often are badges renewed?", 1).get("message"));
        ImmutableDictionary answer = writeMessage(conversationId, "Every year.", 2,
                source(documents[0], "Badges are renewed every year."), source(documents[1], "Lunch is at noon."));
        assertEquals(2, list(answer.get("sources")).length);

        ImmutableDictionary[] messages = list(host.call("documentChatGetMessagesByConversationId", conversationId));
        // Messages come back newest first, so the answer comes before the question.
        assertEquals(List.of("Every year.", "How often are badges renewed?"),
                Arrays.stream(messages).map(m -> m.get("messageText").toString()).collect(Collectors.toList()));
        ImmutableDictionary[] sources = list(messages[0].get("sources"));
        // Sources are read back in the reverse of the order written, so documents[1]'s text comes
        // first.
        assertEquals(List.of("Lunch is at noon.", "Badges are renewed every year."), field(messages[0].get("sources"), "sourceText"));
        assertEquals(documents[1].get("documentId").longValue(), sources[0].get("appianDocumentId").longValue());
        assertEquals(knowledgeSet.get("id").longValue(), sources[1].get("knowledgeSetId").longValue());
        // A message without sources yields an empty list, not null.
        assertEquals(0, list(messages[1].get("sources")).length);

        assertEquals(question.get("id").longValue(), map(host.call("documentChatGetOldestMessageByConversationId", conversationId)).get("id").longValue());
        assertEquals("Every year.", map(host.call("documentChatGetMessageById", map(answer.get("message")).get("id"))).get("messageText").toString());
        // An unknown id gives a Value whose content is null rather than an error.
        assertNull(host.call("documentChatGetMessageById", Type.INTEGER.valueOf(999999)).getValue());
    }

    @Test
    void feedbackIsWrittenAndReadByMessageBySiteAdministratorsAndByTheSetsAUserAdministers() throws Exception {
        // A second set with no documents, so feedback on it can be told apart from feedback on the
        // shared set.
        ImmutableDictionary other = map(host.writeKnowledgeSet("Other").get("knowledgeSet"));
        Value systemMessageId = map(writeMessage(writeConversation("administrator").get("id"), "An answer.", 2).get("message")).get("id");
        ImmutableDictionary onThisSet = writeFeedback(knowledgeSet.get("id"), systemMessageId, "Helpful");
        // Feedback on the other set with message id 0, which only a set-level listing could
        // return.
        writeFeedback(other.get("id"), Type.INTEGER.valueOf(0), "About another set");
        ImmutableDictionary site = map(host.react("document_chat_write_site_feedback_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                "feedback", Type.STRING.valueOf("Great site"), "createdBy", user("administrator"), "createdOn", now()))));

        assertEquals("Helpful", map(host.call("documentChatGetFeedbackForSystemMessageId", systemMessageId)).get("feedback").toString());
        // Exactly one site entry is expected, so no other test in the class may write site
        // feedback.
        assertEquals(List.of(site.get("id").toString()), field(host.call("documentChatGetSiteFeedback"), "id"));
        // Makes feedbackReader an administrator of the shared set only, not of the site or of the
        // other set.
        host.context.getBean(DocumentChatService.class).setRoleMap(knowledgeSet.get("id").longValue(),
                com.torneno.security.acl.RoleMap.builder().users(Roles.DOCUMENT_CHAT_ADMINISTRATOR, "feedbackReader").build());
        host.as("feedbackReader");
        // A set administrator without site rights sees no site feedback.
        assertEquals(0, list(host.call("documentChatGetSiteFeedback")).length);
        // Set-level feedback is limited to the sets the user administers, so the feedback on the
        // other set is left out.
        assertEquals(List.of(onThisSet.get("id").toString()), field(host.call("documentChatGetKnowledgeSetFeedback"), "id"));
        host.as("administrator");
    }

    @Test
    void setKnowledgeSetSecurityStoresTheRoleMapAuditsItAndOnlySetAdministratorsReadIt() throws Exception {
        // The unique name lets exactly one audit line be matched by name below.
        String name = "Secured-" + System.nanoTime();
        ImmutableDictionary secured = map(host.writeKnowledgeSet(name).get("knowledgeSet"));
        long auditors = new ExtendedGroupService().createGroup("Auditors").getId();
        ImmutableDictionary[] entries = {
                ImmutableDictionary.of("roleName", Type.STRING.valueOf(Roles.DOCUMENT_CHAT_ADMINISTRATOR.getName()), "userOrGroup", user("securityAdmin")),
                ImmutableDictionary.of("roleName", Type.STRING.valueOf(Roles.DOCUMENT_CHAT_VIEWER.getName()), "userOrGroup", Type.GROUP.valueOf(auditors))};

        // Grants the administrator role to securityAdmin and the viewer role to the Auditors
        // group.
        ImmutableDictionary result = map(host.react("document_chat_set_knowledge_set_security_reaction", secured.get("id"), Type.LIST_OF_MAP.valueOf(entries)));

        assertEquals(name, result.get("name").toString());
        Long modifiedBy = new JdbcTemplate(host.context.getBean(DataSource.class)).queryForObject(
                "select modifiedBy from DocumentChatKnowledgeSet where id = ?", Long.class, secured.get("id").longValue());
        // The call to as also switches the current user back to administrator here. The stored
        // modifier must equal that user's database id.
        assertEquals(host.as("administrator").getRdbmsId(), modifiedBy);
        // The audit log path comes from a system property, and the line is found by the set's
        // unique name.
        List<String> audit = Files.readAllLines(Path.of(System.getProperty("documentChat.auditLog"))).stream()
                .filter(line -> line.contains(name)).collect(Collectors.toList());
        assertEquals(1, audit.size());
        // The line lists, quoted and comma-separated, the acting user, the set name, its id, an
        // empty field, and a summary of users and groups per role.
        assertTrue(audit.get(0).contains("\"administrator\",\"" + name + "\",\"" + secured.get("id") + "\",\"\","
                + "\"documentChatAdministrator: users [securityAdmin] groups []; documentChatViewer: users [] groups [Auditors]\""), audit.get(0));

        host.as("securityAdmin");
        ImmutableDictionary definition = map(host.call("documentChatGetKnowledgeSetSecurity", secured.get("id")));
        assertEquals(List.of("documentChatAdministrator", "documentChatViewer"), field(definition.get("entries"), "roleName"));
        // A user entry reads back as the username, and a group entry reads back as the group id.
        assertEquals(List.of("securityAdmin", String.valueOf(auditors)), field(definition.get("entries"), "userOrGroup"));
        host.as("auditor").getGroupIds().add(auditors);
        // A viewer through the Auditors group may not read the security definition, and the
        // function throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> host.call("documentChatGetKnowledgeSetSecurity", secured.get("id")));
        host.as("administrator");
    }
}
