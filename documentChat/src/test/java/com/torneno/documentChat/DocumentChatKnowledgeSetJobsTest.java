package com.torneno.documentChat;

import static com.torneno.documentChat.DocumentChatHost.list;
import static com.torneno.documentChat.DocumentChatHost.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.generativeai.server.AiServiceStandIn;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentChatKnowledgeSetJobsTest {
    /**
     * The query test relies on POLICY holding "thirty days" and being written second.
     */
    private static final String HANDBOOK = "Employees accrue vacation days monthly.\fThe parking garage opens at seven.";
    private static final String POLICY = "Expense reports are due within thirty days of travel.";
    private static DocumentChatHost host;
    private static ContentService content;

    @BeforeAll
    static void start() throws Exception {
        // Its own database name keeps these sets out of the conversation tests' rows.
        host = new DocumentChatHost("knowledgeSetJobs");
        content = host.context.getBean(LegacyServiceProvider.class).getExtendedContentService();
        host.as("administrator");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static ImmutableDictionary knowledgeSet(ImmutableDictionary written) {
        return map(written.get("knowledgeSet"));
    }

    private static Value uuidOf(ImmutableDictionary written) {
        return knowledgeSet(written).get("knowledgeBaseUuid");
    }

    private static List<String> names(Value knowledgeSets) {
        return Arrays.stream(list(knowledgeSets)).map(set -> set.get("name").toString()).collect(Collectors.toList());
    }

    @Test
    void createKnowledgeSetFolderGivesTheUserAndTheAdministratorsGroupAdministration() throws Exception {
        host.as("folderCreator");
        long folderId = host.react("document_chat_create_knowledge_set_folder_reaction").longValue();
        host.as("administrator");

        var folder = content.getContent(folderId);
        assertEquals(ContentConstants.KNOWLEDGE_ROOT, folder.getParent());
        // The creating user, not whoever is current afterwards, holds the administrators role,
        // together with the KNOWLEDGE_CHAT_ADMINISTRATORS group.
        assertEquals(List.of("folderCreator"), folder.getRoleMap().getActorsInRole("administrators", "users"));
        assertEquals(List.of(new ExtendedGroupService().getGroup(SystemRole.KNOWLEDGE_CHAT_ADMINISTRATORS.getGroupUuid()).getId()),
                folder.getRoleMap().getActorsInRole("administrators", "groups"));
    }

    @Test
    void writeKnowledgeSetUploadsItsDocumentsWhoseStatusAndListCanBeRead() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Handbook", HANDBOOK, POLICY);

        ImmutableDictionary[] documents = list(written.get("documents"));
        assertEquals(2, documents.length);
        assertEquals("1", knowledgeSet(written).get("isPublished").getValue().toString());
        assertEquals("ACTIVE", host.call("documentChatGetKnowledgeSetStatus", uuidOf(written)).toString());
        String[] uuids = Arrays.stream(documents).map(document -> document.get("documentUuid").toString()).toArray(String[]::new);
        ImmutableDictionary statuses = map(host.call("documentChatGetDocumentStatus", uuidOf(written), Type.LIST_OF_STRING.valueOf(uuids)));
        // Statuses are keyed by document uuid, and both uploads report Success.
        assertEquals("Success", statuses.get(uuids[0]).toString());
        assertEquals("Success", statuses.get(uuids[1]).toString());
        ImmutableDictionary[] listed = list(host.call("documentChatGetDocuments", knowledgeSet(written).get("id")));
        // Compared sorted, since the listing order is not asserted.
        assertEquals(Arrays.stream(documents).map(d -> d.get("id").longValue()).sorted().collect(Collectors.toList()),
                Arrays.stream(listed).map(d -> d.get("id").longValue()).sorted().collect(Collectors.toList()));
        assertEquals("administrator", listed[0].get("uploadedBy").toString());
    }

    @Test
    void uploadDocumentsAddsADocumentToTheKnowledgeSet() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Upload", POLICY);
        Value knowledgeSetId = knowledgeSet(written).get("id");
        long folderId = Long.parseLong(knowledgeSet(written).get("folderId").toString());
        long documentId = host.upload(folderId, "third.txt", "A third document about badges.");

        ImmutableDictionary uploaded = map(host.react("document_chat_upload_documents_reaction", uuidOf(written), knowledgeSetId,
                Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {host.documentData(documentId)})));

        // A successful upload has no "error" key, and the set then holds two documents.
        assertFalse(uploaded.containsKey("error"));
        assertEquals(documentId, list(uploaded.get("documents"))[0].get("documentId").longValue());
        assertEquals(2, list(host.call("documentChatGetDocuments", knowledgeSetId)).length);
    }

    @Test
    void queryAnswersFromTheUploadedTextWithItsSourcesAndRefusesAUserWhoCannotSeeTheSet() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Query", HANDBOOK, POLICY);
        Value uuids = Type.LIST_OF_STRING.valueOf(new String[] {uuidOf(written).toString()});

        ImmutableDictionary answer = map(host.call("documentChatQuery", uuids, Type.STRING.valueOf("When are expense reports due?")));
        assertTrue(answer.get("text").toString().contains("thirty days"), answer.toString());
        ImmutableDictionary source = list(answer.get("sources"))[0];
        ImmutableDictionary policy = list(written.get("documents"))[1];
        // In a query source, documentId is the knowledge set document's row id and
        // appianDocumentId its content-store id. In the written documents these are id and
        // documentId.
        assertEquals(policy.get("id").longValue(), source.get("documentId").longValue());
        assertEquals(policy.get("documentId").longValue(), source.get("appianDocumentId").longValue());
        assertEquals(knowledgeSet(written).get("id").longValue(), source.get("knowledgeSetId").longValue());

        host.as("outsider");
        // A user without access gets an answer, not an exception. Its text is the localized
        // invalid-security message and disableChatting is 1.
        ImmutableDictionary refused = map(host.call("documentChatQuery", uuids, Type.STRING.valueOf("When are expense reports due?")));
        host.as("administrator");
        assertEquals(ResourceBundle.getBundle("com.torneno.documentChat.documentChat").getString("chat.invalidSecurityError"),
                refused.get("text").toString());
        assertEquals(1, refused.get("disableChatting").intValue());
    }

    @Test
    void deleteDocumentsRemovesThemFromTheServiceAndTheContentStore() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Deletion", HANDBOOK, POLICY);
        ImmutableDictionary doomed = list(written.get("documents"))[0];

        Value errors = host.react("document_chat_delete_documents_reaction", knowledgeSet(written).get("id"), uuidOf(written),
                Type.LIST_OF_INTEGER.valueOf(new Integer[] {doomed.get("id").intValue()}));

        // The reaction returns the ids it could not delete. An empty array means all were removed
        // from both the service and the content store.
        assertArrayEquals(new String[0], (String[]) errors.getValue());
        assertThrows(InvalidContentException.class, () -> content.getContent(doomed.get("documentId").longValue()));
        ImmutableDictionary statuses = map(host.call("documentChatGetDocumentStatus", uuidOf(written),
                Type.LIST_OF_STRING.valueOf(new String[] {doomed.get("documentUuid").toString()})));
        // Once deleted from the service, a document's status reads "Failed".
        assertEquals("Failed", statuses.get(doomed.get("documentUuid").toString()).toString());
        // deleted again: the service no longer holds it and its content is gone, so it is reported by its id
        assertArrayEquals(new String[] {String.valueOf(doomed.get("documentId").longValue())}, (String[]) host.react(
                "document_chat_delete_documents_reaction", knowledgeSet(written).get("id"), uuidOf(written),
                Type.LIST_OF_INTEGER.valueOf(new Integer[] {doomed.get("id").intValue()})).getValue());
    }

    @Test
    void deleteKnowledgeSetRemovesItsFolderAndRowAndDeleteFolderRemovesAFolder() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Doomed", POLICY);
        long folderId = Long.parseLong(knowledgeSet(written).get("folderId").toString());

        // Deleting a set removes its folder and row. Its status then reads "FAILED", in capitals,
        // unlike the document status.
        assertEquals(1, map(host.react("document_chat_delete_knowledge_set_reaction", uuidOf(written))).get("success").intValue());
        assertThrows(InvalidContentException.class, () -> content.getContent(folderId));
        assertNull(host.context.getBean(DocumentChatService.class).getKnowledgeSetByUuid(uuidOf(written).toString()));
        assertEquals("FAILED", host.call("documentChatGetKnowledgeSetStatus", uuidOf(written)).toString());

        long emptyFolder = host.react("document_chat_create_knowledge_set_folder_reaction").longValue();
        // The folder id is narrowed to int for the INTEGER argument, and success is reported as 1.
        assertEquals(1, host.react("document_chat_delete_knowledge_set_folder_reaction", Type.INTEGER.valueOf((int) emptyFolder)).intValue());
        assertThrows(InvalidContentException.class, () -> content.getContent(emptyFolder));
    }

    @Test
    void knowledgeSetsWithContextAndVisibilityFollowTheUsersRole() throws Exception {
        DocumentChatService service = host.context.getBean(DocumentChatService.class);
        DocumentChatServiceImpl visibility = host.context.getBean(DocumentChatServiceImpl.class);
        ImmutableDictionary administered = knowledgeSet(host.writeKnowledgeSet("Administered"));
        ImmutableDictionary viewed = knowledgeSet(host.writeKnowledgeSet("Viewed"));
        service.setRoleMap(administered.get("id").longValue(), RoleMap.builder().users(Roles.DOCUMENT_CHAT_ADMINISTRATOR, "setAdmin").build());
        long readers = new ExtendedGroupService().createGroup("Knowledge readers").getId();
        service.setRoleMap(viewed.get("id").longValue(), RoleMap.builder().users(Roles.DOCUMENT_CHAT_ADMINISTRATOR, "setAdmin")
                .groups(Roles.DOCUMENT_CHAT_VIEWER, readers).build());
        Value viewer = Type.STRING.valueOf(Roles.DOCUMENT_CHAT_VIEWER.getName());
        Value administrator = Type.STRING.valueOf(Roles.DOCUMENT_CHAT_ADMINISTRATOR.getName());

        // The site administrator sees every set, even ones it holds no role in. Sets from other
        // tests in this class may be listed too, hence containsAll.
        assertTrue(names(host.call("documentChatGetKnowledgeSetsWithContext", administrator)).containsAll(List.of("Viewed", "Administered")));
        assertTrue(visibility.doesUserHaveKnowledgeChatVisibility());
        host.as("setAdmin");
        // The set written later is listed first.
        assertEquals(List.of("Viewed", "Administered"), names(host.call("documentChatGetKnowledgeSetsWithContext", administrator)));
        // Group membership is added to the current user object only, which this role check reads.
        host.as("reader").getGroupIds().add(readers);
        assertEquals(List.of("Viewed"), names(host.call("documentChatGetKnowledgeSetsWithContext", viewer)));
        // Viewer rights through a group grant no administrator context.
        assertEquals(List.of(), names(host.call("documentChatGetKnowledgeSetsWithContext", administrator)));
        assertTrue(visibility.doesUserHaveKnowledgeChatVisibility());
        host.as("stranger");
        assertEquals(List.of(), names(host.call("documentChatGetKnowledgeSetsWithContext", viewer)));
        // A user holding no role on any set has no knowledge chat visibility.
        assertFalse(visibility.doesUserHaveKnowledgeChatVisibility());
        host.as("administrator");
    }

    @Test
    void configurationSystemKnowledgeBaseRegionAndMetricsFunctions() throws Exception {
        // An unknown configuration key gives a null Value rather than an error.
        assertEquals(20, host.call("documentChatGetConfiguration", Type.STRING.valueOf("MAX_KNOWLEDGE_SETS")).intValue());
        assertNull(host.call("documentChatGetConfiguration", Type.STRING.valueOf("NO_SUCH_LIMIT")).getValue());
        assertNull(host.call("documentChatGetSystemKnowledgeBaseUuid").getValue());
        // Cleared in finally so the other tests see no system knowledge base.
        System.setProperty("conf.documentChat.systemKnowledgeBaseUuid", "site-knowledge");
        try {
            assertEquals("site-knowledge", host.call("documentChatGetSystemKnowledgeBaseUuid").toString());
        } finally {
            System.clearProperty("conf.documentChat.systemKnowledgeBaseUuid");
        }
        assertEquals(1, host.call("documentChatIsEnterpriseCopilotRegionSupported").intValue());
        assertNull(host.call("documentChatMetrics").getValue());
    }

    @Test
    void refusedPresignedUrlsCleanUpTheDocumentsAndANonAdministratorCannotWriteToTheSet() throws Exception {
        ImmutableDictionary written = host.writeKnowledgeSet("Refusals", POLICY);
        Value knowledgeSetId = knowledgeSet(written).get("id");
        long folderId = Long.parseLong(knowledgeSet(written).get("folderId").toString());
        long documentId = host.upload(folderId, "orphan.txt", "Nobody will index this.");
        Value documents = Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {host.documentData(documentId)});

        ImmutableDictionary refused = map(host.react("document_chat_upload_documents_reaction", Type.STRING.valueOf("unknown-knowledge-set"),
                knowledgeSetId, documents));
        // For an unknown knowledge base uuid, the reaction reports error DOCUMENT_UPLOAD, lists
        // the file names and deletes the uploaded content.
        assertEquals("DOCUMENT_UPLOAD", refused.get("error").toString());
        assertArrayEquals(new String[] {"orphan.txt"}, (String[]) refused.get("errorDocumentNames").getValue());
        assertThrows(InvalidContentException.class, () -> content.getContent(documentId));

        host.context.getBean(DocumentChatService.class).setRoleMap(knowledgeSetId.longValue(),
                RoleMap.builder().users(Roles.DOCUMENT_CHAT_VIEWER, "mereViewer").build());
        host.as("mereViewer");
        // A viewer may not upload: the reaction gives the same error code and no documents key.
        ImmutableDictionary denied = map(host.react("document_chat_upload_documents_reaction", uuidOf(written), knowledgeSetId, documents));
        host.as("administrator");
        assertEquals("DOCUMENT_UPLOAD", denied.get("error").toString());
        assertFalse(denied.containsKey("documents"));

        // the service goes down after handing out the upload URL: the upload fails and the document's stream is closed
        AiServiceStandIn unreachable = AiServiceStandIn.start(0);
        System.setProperty("generativeAi.baseUrl", unreachable.getBaseUrl());
        try {
            ImmutableDictionary elsewhere = knowledgeSet(host.writeKnowledgeSet("Unreachable"));
            // A one-element array, because the anonymous class can only capture effectively final
            // locals.
            boolean[] closed = {false};
            Document unsent = new Document() {
                @Override
                public InputStream getInputStream() {
                    unreachable.stop();
                    return new ByteArrayInputStream(new byte[0]) {
                        @Override
                        public void close() {
                            closed[0] = true;
                        }
                    };
                }
            };
            unsent.setName("unsent.txt");
            unsent.setParent(Long.parseLong(elsewhere.get("folderId").toString()));
            // The document is created without bytes, and getInputStream supplies an empty stream.
            long unsentId = content.create(unsent, ContentConstants.UNIQUE_NONE);
            ImmutableDictionary failed = map(host.react("document_chat_upload_documents_reaction", elsewhere.get("knowledgeBaseUuid"),
                    elsewhere.get("id"), Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[] {host.documentData(unsentId)})));
            assertArrayEquals(new String[] {"unsent.txt"}, (String[]) failed.get("errorDocumentNames").getValue());
            assertTrue(closed[0]);
        } finally {
            System.setProperty("generativeAi.baseUrl", host.aiService.getBaseUrl());
        }
    }
}
