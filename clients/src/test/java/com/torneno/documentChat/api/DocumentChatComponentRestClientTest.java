/*
 * Walks one document through the component client's life cycle against the AiServiceStandIn. The
 * steps are: create the data source, get a pre-signed URL, upload, watch the status change, query,
 * and delete. Each step's result is cast to its success type, so an error response fails at the
 * cast. The status helper reads the first status for the same one-document list each time, so the
 * sequence IN_PROGRESS, SUCCESS, FAILED traces that document alone.
 */
package com.torneno.documentChat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.documentChat.models.documentChatComponent.DocumentChatComponentS3ObjectMetadata;
import com.torneno.documentChat.models.knowledgeBase.CreateKnowledgeBaseSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DocStatus;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrl;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.QuerySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.QueryType;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentChatComponentRestClientTest extends AiServiceStandInTestBase {
    @Test
    void uploadsADocumentFindsItByQueryAndDeletesIt() throws Exception {
        DocumentChatComponentRestClient client = context.getBean(DocumentChatComponentRestClient.class);
        List<DocumentChatComponentS3ObjectMetadata> document =
                List.of(new DocumentChatComponentS3ObjectMetadata(12L, 3L, new Timestamp(1700000000000L)));
        assertInstanceOf(CreateKnowledgeBaseSuccessResponse.class, client.createDatasource());

        PresignedUrlSuccessResponse urls = (PresignedUrlSuccessResponse) client.getPresignedUrls(document);
        PresignedUrl url = urls.getPresignedUrls().get(0);
        assertEquals("12-3-1700000000000", url.getS3SubPath());
        // Before any upload the document already reports IN_PROGRESS, not FAILED.
        assertEquals(DocStatus.IN_PROGRESS, status(client, document));
        // The form feed splits the text into two pages, which is why the matching sentence's
        // source is on page 2.
        assertEquals(200, put(url.getUrl(), "Our shop opens at nine.\fThe refund policy allows returns within 30 days.",
                urls.getHeaders()));
        assertEquals(DocStatus.SUCCESS, status(client, document));

        QuerySuccessResponse answer = (QuerySuccessResponse) client.query(
                "How long does the refund policy allow returns?", document, QueryType.KNOWLEDGE_BASE);
        assertEquals("The refund policy allows returns within 30 days.", answer.getAnswer());
        RetrievalResult source = answer.getRetrievalResults().get(0);
        assertEquals(2, source.getPageNumber());
        // The location ends with the same sub path the upload URL was issued for.
        assertTrue(source.getLocation().endsWith("/12-3-1700000000000"));
        // the latency that picks the response-time metric counts milliseconds within a second too
        Instant start = Instant.parse("2026-01-01T09:00:00.900Z");
        answer.setStartTime(start);
        answer.setResponseTime(start.plusMillis(250));
        // The span starts at .900 of one second and ends at .150 of the next. Only a difference
        // taken in milliseconds across that boundary gives 250.
        assertEquals(250, answer.getLatency());

        assertTrue(((DeleteDocumentsSuccessResponse) client.deleteDocuments(document)).isSuccess());
        // After deletion the document still appears in the status list, but its status reads
        // FAILED.
        assertEquals(DocStatus.FAILED, status(client, document));
    }

    private static DocStatus status(DocumentChatComponentRestClient client, List<DocumentChatComponentS3ObjectMetadata> document) {
        return ((GetDocumentsStatusSuccessResponse) client.getDocumentStatus(document)).getDocumentStatuses().get(0).getStatus();
    }
}
