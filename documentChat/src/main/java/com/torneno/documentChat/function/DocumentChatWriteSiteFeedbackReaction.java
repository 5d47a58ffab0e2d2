/*
 * Reaction function that records site-wide feedback, tied to no knowledge set or message, and
 * returns the stored record as a dictionary.
 */
package com.torneno.documentChat.function;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatFeedback;
import com.torneno.security.user.User;

import java.sql.Timestamp;

public class DocumentChatWriteSiteFeedbackReaction implements ReactionFunction{
    private static final String DOCUMENT_CHAT_WRITE_SITE_FEEDBACK_REACTION = "document_chat_write_site_feedback_reaction";

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    public DocumentChatWriteSiteFeedbackReaction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_WRITE_SITE_FEEDBACK_REACTION;
    }

    @Override
    public Value activate(Value[] inputs) {
        // Only inputs[0] is read; it must hold feedback, createdBy and createdOn.
        ImmutableDictionary feedbackDict = (ImmutableDictionary) inputs[0].getValue();

        String feedback = feedbackDict.get("feedback").toString();
        // createdBy is resolved through the user service to the user's numeric database id.
        Long createdById = ((User) documentChatService.getUserService()
                .getUserRef(feedbackDict.get("createdBy").toString())).getRdbmsId();
        Timestamp createdOn = converter.convertDatetimeValueToTimestamp(feedbackDict.get("createdOn"));

        // The metric is recorded before the insert runs, so it counts a submission even if
        // createFeedback then throws.
        ProductMetricsAggregatedDataCollector.recordData("knowledgeChat.siteWideFeedback.submit");

        // Null ids and a rating of -1 are fixed here, unlike the per-message feedback reaction,
        // which takes ids and rating from its input.
        DocumentChatFeedback documentChatFeedback = DocumentChatFeedback.builder()
                .setKnowledgeSetId(null)
                .setUserMessageId(null)
                .setSystemMessageId(null)
                .setRating(-1L)
                .setFeedback(feedback)
                .setCreatedBy(createdById)
                .setCreatedOn(createdOn)
                .build();

        return Type.MAP.valueOf(converter.convertFeedbackToImDict(
                documentChatService.createFeedback(documentChatFeedback)));
    }
}
