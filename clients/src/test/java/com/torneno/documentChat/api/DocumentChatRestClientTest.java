/*
 * Runs a knowledge set through the document chat client's calls. It creates the set and confirms
 * it is ACTIVE, asks for two upload URLs but uploads only to the first, reads both statuses, and
 * queries. It then deletes the uploaded document and finally deletes the set. Leaving one document
 * un-uploaded lets the test tell the two statuses apart. It also shows which documents the set
 * deletion still reports. Each result is cast to its success type, so an error response fails at
 * the cast.
 */
package com.torneno.documentChat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetRequest;
import com.torneno.documentChat.models.documentChat.CreateKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsRequest;
import com.torneno.documentChat.models.documentChat.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.documentChat.DeleteKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.DocStatus;
import com.torneno.documentChat.models.documentChat.DocumentStatus;
import com.torneno.documentChat.models.documentChat.GetDocumentsStatusSuccessResponse;
import com.torneno.documentChat.models.documentChat.GetKnowledgeSetSuccessResponse;
import com.torneno.documentChat.models.documentChat.KnowledgeSetStatus;
import com.torneno.documentChat.models.documentChat.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.documentChat.QueryRequest;
import com.torneno.documentChat.models.documentChat.QuerySuccessResponse;
import com.torneno.documentChat.models.documentChat.RetrievalResult;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentChatRestClientTest extends AiServiceStandInTestBase {
    @Test
    void knowledgeSetLifecycleThatTheReactionsAndFunctionsRestOn() throws Exception {
        DocumentChatRestClient client = context.getBean(DocumentChatRestClient.class);
        String knowledgeSet = ((CreateKnowledgeSetSuccessResponse) client.createKnowledgeSet(new CreateKnowledgeSetRequest()))
                .getKnowledgeSetUuid();
        assertEquals(KnowledgeSetStatus.ACTIVE,
                ((GetKnowledgeSetSuccessResponse) client.getKnowledgeSet(knowledgeSet)).getKnowledgeSetStatus());

        // Asks for two URLs, each with its own document uuid, in a list read by position below.
        PresignedUrlSuccessResponse urls = (PresignedUrlSuccessResponse) client.getPresignedUrls(knowledgeSet, 2);
        String uploaded = urls.getPresignedUrls().get(0).getUuid();
        String pending = urls.getPresignedUrls().get(1).getUuid();
        assertEquals(200, put(urls.getPresignedUrls().get(0).getUrl(),
                "Penguins live in the south.\n\nEmperor penguins breed during the Antarctic winter.", urls.getHeaders()));
        List<DocumentStatus> statuses = ((GetDocumentsStatusSuccessResponse) client.getDocumentStatus(knowledgeSet,
                List.of(uploaded, pending))).getDocumentStatuses();
        // Statuses come back in the order the uuids were requested: the uploaded one is SUCCESS,
        // the other is still IN_PROGRESS.
        assertEquals(List.of(DocStatus.SUCCESS, DocStatus.IN_PROGRESS), statuses.stream().map(DocumentStatus::getStatus).toList());

        QuerySuccessResponse answer = (QuerySuccessResponse) client.query(new QueryRequest(
                AiAuditor.Feature.ENTERPRISE_COPILOT, "When do emperor penguins breed?", List.of(knowledgeSet)));
        assertEquals("Emperor penguins breed during the Antarctic winter.", answer.getAnswer());
        RetrievalResult source = answer.getRetrievalResults().get(0);
        // The last path segment of the source location is the uploaded document's uuid.
        assertEquals(uploaded, new File(source.getLocation()).getName());
        // A blank line does not start a new page, so the second paragraph is still on page 1.
        assertEquals(1, source.getPageNumber());

        assertTrue(((DeleteDocumentsSuccessResponse) client.deleteDocuments(knowledgeSet,
                new DeleteDocumentsRequest(List.of(uploaded)))).isSuccess());
        DeleteKnowledgeSetSuccessResponse deleted = (DeleteKnowledgeSetSuccessResponse) client.deleteKnowledgeSet(knowledgeSet);
        // Only the never-uploaded document is listed. The one deleted just before no longer
        // appears.
        assertEquals(List.of(pending), deleted.getDocumentStatuses().stream().map(s -> s.getDocumentUuid()).toList());
        assertTrue(deleted.isSuccess());
    }
}
