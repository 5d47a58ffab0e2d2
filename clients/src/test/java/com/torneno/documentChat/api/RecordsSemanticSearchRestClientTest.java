/*
 * Exercises the records semantic search client end to end against the AiServiceStandIn. Two
 * records of one record type are uploaded with metadata files under one sync number. They are then
 * read back by hash, by sync status, by paged listing and by filtered retrieval. Next, a field
 * document is indexed and retrieved while the default locale is German. Finally the records are
 * deleted, and repeated refused uploads check that connections go back to the pool. Later steps
 * read what earlier ones wrote, all within the one test method.
 */
package com.torneno.documentChat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.documentChat.models.knowledgeBase.CreateKnowledgeBaseSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DeleteDocumentsSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.DocStatus;
import com.torneno.documentChat.models.knowledgeBase.DocumentStatus;
import com.torneno.documentChat.models.knowledgeBase.DocumentValue;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsListSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsTableKeySuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetIndexStatusSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrl;
import com.torneno.documentChat.models.knowledgeBase.PresignedUrlSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.documentChat.models.knowledgeBase.RetrieveSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.SyncInfo;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchDocumentS3ObjectMetadata;
import com.torneno.documentChat.models.recordssemanticsearch.RecordsSemanticSearchS3ObjectMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordsSemanticSearchRestClientTest extends AiServiceStandInTestBase {
    /**
     * Fixed uuid-shaped strings used both in the uploads and in the keys and paths the assertions
     * expect.
     */
    private static final String RECORD_TYPE = "6f1c2a52-0d1e-4c3b-9a57-3f2b8e1d7c40";
    private static final String FIELD = "b7e2c4a1-5d3f-4f8e-9a6b-1c2d3e4f5a60";

    @Test
    void indexesRecordsWithMetadataAndRetrievesThemByFilter(@TempDir Path folder) throws Exception {
        RecordsSemanticSearchRestClient client = context.getBean(RecordsSemanticSearchRestClient.class);
        assertInstanceOf(CreateKnowledgeBaseSuccessResponse.class, client.createDatasource());
        assertTrue(client.isAiSkillAccessible());
        List<RecordsSemanticSearchS3ObjectMetadata> records = List.of(
                new RecordsSemanticSearchS3ObjectMetadata(RECORD_TYPE, "101"),
                new RecordsSemanticSearchS3ObjectMetadata(RECORD_TYPE, "102"));

        PresignedUrlSuccessResponse urls = (PresignedUrlSuccessResponse) client.getPresignedUrls(records);
        // Each CSV holds a header row and one row for its record.
        String[] texts = {"id,item\n101,red bicycle with a basket", "id,item\n102,blue bicycle with a bell"};
        for (int i = 0; i < 2; i++) {
            PresignedUrl url = urls.getPresignedUrls().get(i);
            Path record = Files.writeString(folder.resolve(i + ".csv"), texts[i]);
            // The recordIdentifier written here is "10" followed by i+1, giving 101 and 102 to
            // match the two records.
            Path metadata = Files.writeString(folder.resolve(i + ".json"), String.format(
                    "{\"metadataAttributes\":{\"recordTypeUuid\":\"%s\",\"recordIdentifier\":\"10%d\"}}", RECORD_TYPE, i + 1));
            // The last two arguments are a hash and a sync number. Both records use sync 7, which
            // getIndexStatus reads below.
            assertTrue(client.uploadDocumentToPresignedUrl(url, record.toString(), urls.getHeaders(), "hash-" + i, 7L));
            assertTrue(client.uploadMetadataToPresignedUrl(url, metadata.toString(), urls.getHeaders()));
        }
        // Object keys are the record type uuid, a slash, and the record identifier with .csv.
        String first = RECORD_TYPE + "/101.csv";
        String second = RECORD_TYPE + "/102.csv";
        // Only the key asked for is returned, paired with the hash passed at upload: the second
        // record's key gives hash-1.
        assertEquals(List.of(new DocumentValue(second, "hash-1")),
                ((GetDocumentsTableKeySuccessResponse) client.getDocumentHashes(List.of(second))).documentValues());
        SyncInfo sync = ((GetIndexStatusSuccessResponse) client.getIndexStatus(7L)).getSyncInfo();
        assertEquals(SyncInfo.SUCCESS, sync.getStatus());
        // Both uploads made under sync 7 count as successes.
        assertEquals(2, sync.getSuccessCount());

        // Asking with 1 gives one key per page, and a null token starts at the first page, here
        // record 101's key.
        GetDocumentsListSuccessResponse page = (GetDocumentsListSuccessResponse) client.getDocumentsList(1, RECORD_TYPE, null);
        assertEquals(List.of(first), page.getDocumentObjectIds());
        page = (GetDocumentsListSuccessResponse) client.getDocumentsList(1, RECORD_TYPE, page.getPaginationToken());
        assertEquals(List.of(second), page.getDocumentObjectIds());
        // A null token on the second page means no page follows.
        assertNull(page.getPaginationToken());

        // The filter keeps only record 102, and 0.4 is the minimum score. The single hit carries
        // the identifier in its metadata too.
        List<RetrievalResult> found = ((RetrieveSuccessResponse) client.retrieve("bicycle bell",
                List.of(new MetadataFilter("equals", RetrievalResult.RECORD_IDENTIFIER, List.of("102"))), 5, 0.4, true))
                .getRetrievalResults();
        assertEquals(1, found.size());
        assertEquals("102", found.get(0).getMetadata().get(RetrievalResult.RECORD_IDENTIFIER));
        // A record's path parses back to the two-part metadata type with the same identifier.
        assertEquals("102", ((RecordsSemanticSearchS3ObjectMetadata) RecordsSemanticSearchRestClient
                .parseMetadataFromS3Path(found.get(0).getLocation())).getRecordIdentifier());

        RecordsSemanticSearchDocumentS3ObjectMetadata document = new RecordsSemanticSearchDocumentS3ObjectMetadata(RECORD_TYPE, "101", FIELD);
        // A document for field FIELD of record 101 gets its own URL.
        PresignedUrl url = ((PresignedUrlSuccessResponse) client.getPresignedUrls(List.of(document))).getPresignedUrls().get(0);
        Path manual = Files.writeString(folder.resolve("manual.txt"), "The hydraulic crane lifts twelve tonnes.");
        // The headers from the first URL request are reused and accepted. This upload uses sync 8.
        assertTrue(client.uploadDocumentToPresignedUrl(url, manual.toString(), urls.getHeaders(), "hash-2", 8L));
        // a default locale writing decimals with a comma still sends the minimum score as 0.4
        Locale locale = Locale.getDefault();
        // Changed for this one call and restored in finally, because the default locale is
        // JVM-wide and would otherwise leak into later tests.
        Locale.setDefault(Locale.GERMANY);
        RetrieveSuccessResponse retrieved;
        try {
            retrieved = (RetrieveSuccessResponse) client.retrieve("hydraulic crane", List.of(), 5, 0.4, true);
        } finally {
            Locale.setDefault(locale);
        }
        // With no filter, the first hit for this query is the manual, so its location parses to
        // the three-part document metadata.
        String location = retrieved.getRetrievalResults().get(0).getLocation();
        RecordsSemanticSearchDocumentS3ObjectMetadata parsed = (RecordsSemanticSearchDocumentS3ObjectMetadata)
                RecordsSemanticSearchRestClient.parseMetadataFromS3Path(location);
        assertEquals(List.of(RECORD_TYPE, "101", FIELD),
                List.of(parsed.getRecordTypeUuid(), parsed.getRecordIdentifier(), parsed.getRecordFieldUuid()));
        Instant start = Instant.parse("2026-01-01T09:00:00.900Z");
        retrieved.setStartTime(start);
        retrieved.setResponseTime(start.plusMillis(250));
        // As in the component test, the span crosses a second boundary, so only a millisecond
        // difference yields 250.
        assertEquals(250, retrieved.getLatency());

        // Deletes both records by their metadata. Afterwards each record still reports a status,
        // and that status is FAILED.
        assertTrue(((DeleteDocumentsSuccessResponse) client.deleteRecords(records)).isSuccess());
        assertEquals(List.of(DocStatus.FAILED, DocStatus.FAILED), ((GetDocumentsStatusSuccessResponse) client
                .getRecordStatuses(records)).getDocumentStatuses().stream().map(DocumentStatus::getStatus).toList());

        // a deleted record's upload URLs are refused, and each refusal hands its connection back to the pool of 50
        Path record = folder.resolve("0.csv");
        Path metadata = folder.resolve("0.json");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // Runs 51 rounds, one more than the pool size, with two refused calls per round. A
            // call that kept its connection would sooner or later block and trip the 20-second
            // timeout.
            for (int i = 0; i <= 50; i++) {
                // A null hash and a null sync number are accepted, and a refusal shows up as false
                // rather than as an exception.
                assertFalse(client.uploadDocumentToPresignedUrl(urls.getPresignedUrls().get(0), record.toString(), urls.getHeaders(), null, null));
                assertFalse(client.uploadMetadataToPresignedUrl(urls.getPresignedUrls().get(0), metadata.toString(), urls.getHeaders()));
            }
        });
    }
}
