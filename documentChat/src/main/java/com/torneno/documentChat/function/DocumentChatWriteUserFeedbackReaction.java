/*
 * Reaction function that stores a user's rating and comment on one exchange in a chat, then
 * returns the stored record as a dictionary. The record links the knowledge set, the user's
 * message and the system's reply. The rating is also counted in a good or bad metric before the
 * record is written.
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

public class DocumentChatWriteUserFeedbackReaction implements ReactionFunction{
    private static final String DOCUMENT_CHAT_WRITE_USER_FEEDBACK_REACTION = "document_chat_write_user_feedback_reaction";

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    public DocumentChatWriteUserFeedbackReaction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_WRITE_USER_FEEDBACK_REACTION;
    }

    @Override
    public Value activate(Value[] inputs) {
        // Only inputs[0] is read, and every key is read unconditionally, so knowledgeSetId,
        // userMessageId, systemMessageId, rating, feedback, createdBy and createdOn must all be
        // present.
        ImmutableDictionary feedbackDict = (ImmutableDictionary) inputs[0].getValue();

        Long knowledgeSetId = feedbackDict.get("knowledgeSetId").longValue();
        Long userMessageId = feedbackDict.get("userMessageId").longValue();
        Long systemMessageId = feedbackDict.get("systemMessageId").longValue();
        Long rating = feedbackDict.get("rating").longValue();
        String feedback = feedbackDict.get("feedback").toString();
        // createdBy is resolved through the user service to the user's numeric database id.
        Long createdById = ((User) documentChatService.getUserService()
                .getUserRef(feedbackDict.get("createdBy").toString())).getRdbmsId();
        Timestamp createdOn = converter.convertDatetimeValueToTimestamp(feedbackDict.get("createdOn"));

        // Only a rating of exactly 1 counts as good; every other value, for example 0 or -1, is
        // counted as bad.
        if (rating == 1L) {
            ProductMetricsAggregatedDataCollector.recordData("knowledgeChat.messageFeedback.good");
        } else {
            ProductMetricsAggregatedDataCollector.recordData("knowledgeChat.messageFeedback.bad");
        }

        // Unlike site-wide feedback, all three ids and the given rating are stored as received.
        DocumentChatFeedback documentChatFeedback = DocumentChatFeedback.builder()
                .setKnowledgeSetId(knowledgeSetId)
                .setUserMessageId(userMessageId)
                .setSystemMessageId(systemMessageId)
                .setRating(rating)
                .setFeedback(feedback)
                .setCreatedBy(createdById)
                .setCreatedOn(createdOn)
                .build();

        return Type.MAP.valueOf(converter.convertFeedbackToImDict(
                documentChatService.createFeedback(documentChatFeedback)));
    }
}
