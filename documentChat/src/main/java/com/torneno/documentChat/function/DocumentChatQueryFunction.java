package com.torneno.documentChat.function;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentChat.models.documentChat.DocumentChatResponse;
import com.torneno.documentChat.models.documentChat.DocumentChatResponseError;
import com.torneno.documentChat.models.documentChat.QueryRequest;
import com.torneno.documentChat.models.documentChat.QuerySuccessResponse;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.exceptions.InsufficientPrivilegesException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Expression function taking knowledge set uuids and a query text. Returns a map with the answer
 * "text" and its "sources", or a message in "text" when no set is usable.
 */
public class DocumentChatQueryFunction extends Function {

    private static final long serialVersionUID = 1L;

    private static final String RESOURCE_BUNDLE = "com.torneno.documentChat.documentChat";

    public static final Id FN_ID = new Id(Domain.SYS, "documentChatQuery");

    private final DocumentChatRestClient documentChatRestClient;

    private final DocumentChatService documentChatService;

    private final DocumentChatDataConverter converter;

    public DocumentChatQueryFunction(
                                     DocumentChatRestClient documentChatRestClient,
                                     DocumentChatService documentChatService,
                                     DocumentChatDataConverter converter) {
        this.documentChatRestClient = documentChatRestClient;
        this.documentChatService = documentChatService;
        this.converter = converter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
        check(value, 2, 2);
        // Recorded on every call, including calls that end with no usable knowledge set.
        ProductMetricsAggregatedDataCollector.recordData("knowledgeChat.inference.sendMessage");

        String[] knowledgeBaseUuids = (String[]) value[0].getValue();
        String query = value[1].toString();

        // Drops uuids that resolve to no set or that the caller may not read, without reporting
        // them, so the query covers only the remaining sets.
        List<String> filteredKnowledgeSets = Arrays.stream(knowledgeBaseUuids).filter(uuid -> {
            try {
                DocumentChatKnowledgeSet knowledgeSet = documentChatService.getKnowledgeSetByUuid(uuid);
                return knowledgeSet != null;
            } catch (InsufficientPrivilegesException e) {
                return false;
            }
        }).toList();

        // With no set left, no remote call is made and chatting is disabled with a localized
        // message.
        if (!filteredKnowledgeSets.isEmpty()) {
            DocumentChatResponse queryResponse = documentChatRestClient.query(
                new QueryRequest(AiAuditor.Feature.ENTERPRISE_COPILOT, query, filteredKnowledgeSets));

            if (queryResponse instanceof QuerySuccessResponse successResponse) {
                List<ImmutableDictionary> mappedSources =
                    successResponse.getRetrievalResults().stream().map(retrievalResult -> {
                        // The document uuid is taken as the last path segment of the location,
                        // e.g. "a/b/x1" gives "x1".
                        String documentUuid = new File(retrievalResult.getLocation()).getName();
                        DocumentChatDocument document = documentChatService.getDocumentByUuid(documentUuid);
                        return ImmutableDictionary.of(
                            "sourceText", Type.STRING.valueOf(retrievalResult.getText()),
                            "pageNumber", Type.INTEGER.valueOf(retrievalResult.getPageNumber()),
                            "documentId", Type.INTEGER.valueOf(document == null ? null : document.getId().intValue()),
                            "appianDocumentId",
                                Type.INTEGER.valueOf(document == null ? null : document.getDocumentId().intValue()),
                            "knowledgeSetId",
                                Type.INTEGER.valueOf(document == null ? null : document.getKnowledgeSetId().intValue()));
                    }).collect(Collectors.toList());
                ImmutableDictionary[] sources = mappedSources.toArray(new ImmutableDictionary[0]);

                return Type.MAP.valueOf(ImmutableDictionary.of(
                    "text", Type.STRING.valueOf(successResponse.getAnswer()),
                    "sources", Type.LIST_OF_MAP.valueOf(sources)));
            } else {
                ProductMetricsAggregatedDataCollector.recordData("enterpriseCopilot.inference.messageFailure");

                // Every non-success response is assumed to be a DocumentChatResponseError; any
                // other type throws ClassCastException.
                DocumentChatResponseError errorResponse = (DocumentChatResponseError) queryResponse;
                return Type.MAP.valueOf(ImmutableDictionary.of(
                    "text", Type.STRING.valueOf(errorResponse.getError().getMessage()),
                    "sources", Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0])));
            }
        } else {
            return Type.MAP.valueOf(ImmutableDictionary.of(
                "text",
                    Type.STRING.valueOf(ResourceBundle.getBundle(RESOURCE_BUNDLE, scriptContext.getLocale())
                    .getString("chat.invalidSecurityError")),
                "disableChatting", Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE),
                "sources", Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0])));
        }
    }
}
