/*
 * Tests two background behaviours of document chat inside a DocumentChatHost. A cleanup job should
 * delete conversations and site feedback past their retention only when its feature toggles are
 * on. A start-up migration should create the system knowledge set only when the document chat
 * toggle and the system uuid setting are both present. The toggles and the uuid are JVM system
 * properties that each test sets and that are cleared after it. Rows are written through host
 * reactions and counted with plain SQL.
 */
package com.torneno.documentChat;

import static com.torneno.documentChat.DocumentChatHost.list;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.quartz.BackgroundJob;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class DocumentChatScheduledJobsTest {
    private static final String DOCUMENT_CHAT = "ae.document-chat.document-chat";
    private static final String FEEDBACK = "ae.document-chat.feedback";
    private static final String SYSTEM_UUID = "conf.documentChat.systemKnowledgeBaseUuid";

    /**
     * System properties belong to the whole JVM, so every key a test sets is cleared here; the
     * next test then starts with both toggles off and no system uuid.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty(DOCUMENT_CHAT);
        System.clearProperty(FEEDBACK);
        System.clearProperty(SYSTEM_UUID);
    }

    /**
     * Runs a single-value query on the host's own DataSource; it is only used with count(*), whose
     * result is never null.
     */
    private static long count(DocumentChatHost host, String sql, Object... arguments) {
        return new JdbcTemplate(host.context.getBean(DataSource.class)).queryForObject(sql, Long.class, arguments);
    }

    /**
     * Writes one conversation for knowledge set 1 and one site feedback row, both dated daysAgo
     * days back. The feedback text, such as "3 days ago", marks which row survives cleanup.
     */
    private static void writeConversationAndFeedback(DocumentChatHost host, int daysAgo) {
        Value createdOn = Type.TIMESTAMP.valueOf(LocalDateTime.now().minusDays(daysAgo));
        Value user = Type.USERNAME.valueOf("administrator");
        host.react("document_chat_write_conversation_reaction", Type.MAP.valueOf(ImmutableDictionary.of("knowledgeSetId",
                Type.INTEGER.valueOf(1), "createdBy", user, "createdOn", createdOn, "modifiedBy", user, "modifiedOn", createdOn)));
        host.react("document_chat_write_site_feedback_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                "feedback", Type.STRING.valueOf(daysAgo + " days ago"), "createdBy", user, "createdOn", createdOn)));
    }

    @Test
    void cleanupJobDeletesConversationsAndFeedbackPastTheirRetentionOnlyWithItsToggles() throws Exception {
        try (DocumentChatHost host = new DocumentChatHost("cleanupJob")) {
            host.as("administrator");
            BackgroundJob job = host.context.getBean(DocumentChatCleanupJob.class);
            writeConversationAndFeedback(host, 2000);
            writeConversationAndFeedback(host, 3);

            // With neither toggle set, the job must leave both rows from 2000 days ago in place.
            job.execute(null);
            assertEquals(2, count(host, "select count(*) from DocumentChatConversation"));

            // With only the conversation toggle on, the 2000-day-old conversation goes and both
            // feedback rows stay.
            System.setProperty(DOCUMENT_CHAT, "true");
            System.setProperty(FEEDBACK, "false");
            job.execute(null);
            assertEquals(1, count(host, "select count(*) from DocumentChatConversation"));
            assertEquals(2, count(host, "select count(*) from DocumentChatFeedback"));

            System.setProperty(FEEDBACK, "true");
            // With both toggles on, the old feedback is removed too. The 3-day-old conversation
            // stays, so the count is still 1.
            job.execute(null);
            assertEquals(1, count(host, "select count(*) from DocumentChatConversation"));
            ImmutableDictionary[] feedback = list(host.call("documentChatGetSiteFeedback"));
            assertEquals(1, feedback.length);
            assertEquals("3 days ago", feedback[0].get("feedback").toString());
        }
    }

    @Test
    void systemKnowledgeSetMigrationCreatesTheSetOnceWithBothTogglesOn() throws Exception {
        System.setProperty(SYSTEM_UUID, "system-knowledge-base");
        // Only the uuid is set here, so starting the host must create no knowledge set.
        try (DocumentChatHost host = new DocumentChatHost("migrationOff")) {
            assertEquals(0, count(host, "select count(*) from DocumentChatKnowledgeSet"));
        }
        System.setProperty(DOCUMENT_CHAT, "true");
        // Both starts use the same host name and must each find exactly one set with the
        // configured uuid, so the migration must not add the set a second time.
        for (int start = 0; start < 2; start++) {
            try (DocumentChatHost host = new DocumentChatHost("migrationOn")) {
                assertEquals(1, count(host, "select count(*) from DocumentChatKnowledgeSet where knowledgeBaseUuid = ?", "system-knowledge-base"));
            }
        }
    }
}
