/*
 * Checks that failing calls to the AiServiceStandIn come back as error responses rather than
 * exceptions. The checks cover an unknown knowledge set, a missing knowledge base and a filter on
 * an absent field. Each error carries the localized message from the component's resource bundle.
 * Each test casts the result to the error type, so a success response fails the test with a
 * ClassCastException.
 */
package com.torneno.documentChat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.documentChat.models.documentChat.DocumentChatResponseError;
import com.torneno.documentChat.models.knowledgeBase.KnowledgeBaseFeatureErrorResponse;
import com.torneno.documentChat.models.knowledgeBase.MetadataFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientErrorPathsTest extends AiServiceStandInTestBase {
    @Test
    void anErrorAnswerBecomesTheLocalizedMessage() {
        DocumentChatRestClient client = context.getBean(DocumentChatRestClient.class);
        DocumentChatResponseError error = (DocumentChatResponseError) client.getKnowledgeSet("no-such-knowledge-set");
        assertEquals(message("getKnowledgeSetErrorMessage"), error.getError().getMessage());
    }

    @Test
    void retrieveOnAMissingKnowledgeBaseSaysTheKnowledgeSetIsNotFound() {
        RecordsSemanticSearchRestClient client = context.getBean(RecordsSemanticSearchRestClient.class);
        // No createDatasource call comes before this one, so the knowledge base is missing and the
        // knowledge-set-not-found message comes back.
        KnowledgeBaseFeatureErrorResponse error = (KnowledgeBaseFeatureErrorResponse) client.retrieve("bicycle", List.of(), 5, 0, true);
        assertEquals(message("knowledgeSetNotFoundErrorMessage"), error.getError().getMessage());
    }

    @Test
    void retrieveFilteringOnAFieldNoDocumentHasSaysTheFieldIsNotFound() {
        RecordsSemanticSearchRestClient client = context.getBean(RecordsSemanticSearchRestClient.class);
        // The knowledge base now exists but holds no documents, so the filter's metadata key is
        // absent from every document.
        client.createDatasource();
        KnowledgeBaseFeatureErrorResponse error = (KnowledgeBaseFeatureErrorResponse) client.retrieve("bicycle",
                List.of(new MetadataFilter("equals", "x-amz-bedrock-kb-source-uri", List.of("s3://any"))), 5, 0, true);
        assertEquals(message("fieldNotFoundErrorMessage"), error.getError().getMessage());
    }
}
