package com.torneno.documentChat.function.utils;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.documentchat.persistence.DocumentChatConversation;
import com.torneno.documentchat.persistence.DocumentChatDocument;
import com.torneno.documentchat.persistence.DocumentChatFeedback;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.documentchat.persistence.DocumentChatMessage;
import com.torneno.documentchat.persistence.DocumentChatSource;
import com.torneno.security.user.service.UserService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Class supports converting DocumentChat database entities to Map
 * and ImmutableDictionary format.
 */
public class DocumentChatDataConverter {

    /**
     * These converters call userService to replace creator and uploader ids with usernames. The
     * knowledge set, message and source maps don't use it.
     */
    private final UserService userService;

    public DocumentChatDataConverter(UserService userService) {
        this.userService = userService;
    }

    /**
     * Create Map of String,Value for DocumentChatKnowledgeSet object
     *
     * @param documentChatKnowledgeSet KnowledgeSet to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertKnowledgeSetToMap(DocumentChatKnowledgeSet documentChatKnowledgeSet) {
        // Each Map converter builds a new HashMap per call, and callers get it back mutable.
        Map<String, Value> documentChatKnowledgeSetMap = new HashMap<>();
        // Required numeric fields are unboxed and narrowed with intValue(). A null getter result
        // throws NullPointerException instead of producing a null Value.
        documentChatKnowledgeSetMap.put("id", Type.INTEGER.valueOf(documentChatKnowledgeSet.getId().intValue()));
        documentChatKnowledgeSetMap.put("name", Type.STRING.valueOf(documentChatKnowledgeSet.getName()));
        documentChatKnowledgeSetMap.put("description", Type.STRING.valueOf(documentChatKnowledgeSet.getDescription()));
        documentChatKnowledgeSetMap.put("folderId", Type.STRING.valueOf(documentChatKnowledgeSet.getFolderId()));
        // The status id is handed to the BOOLEAN type as an int. The knowledge set tests read a
        // newly written set's isPublished back as "1".
        documentChatKnowledgeSetMap.put("isPublished", Type.BOOLEAN.valueOf(documentChatKnowledgeSet.getStatusId().intValue()));
        documentChatKnowledgeSetMap.put("knowledgeBaseUuid", Type.STRING.valueOf(documentChatKnowledgeSet.getKnowledgeBaseUuid()));
        return documentChatKnowledgeSetMap;
    }


    /**
     * Create ImmutableDictionary for DocumentChatKnowledgeSet object
     *
     * @param documentChatKnowledgeSet KnowledgeSet to convert to ImmutableDictionary
     * @return ImmutableDictionary of the knowledge set fields
     */
    public ImmutableDictionary convertKnowledgeSetToImDict(DocumentChatKnowledgeSet documentChatKnowledgeSet) {
        // Each ImDict method only wraps its Map counterpart, so a key added to a Map converter
        // appears in both forms.
        return ImmutableDictionary.of(convertKnowledgeSetToMap(documentChatKnowledgeSet));
    }


    /**
     * Create Map of String,Value for DocumentChatConversation object
     *
     * @param documentChatConversation Conversation to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertConversationToMap(DocumentChatConversation documentChatConversation) {
        Map<String, Value> documentChatConversationMap = new HashMap<>();
        documentChatConversationMap.put("id", Type.INTEGER.valueOf(documentChatConversation.getId().intValue()));
        documentChatConversationMap.put("knowledgeSetId", Type.INTEGER.valueOf(documentChatConversation.getKnowledgeSetId().intValue()));
        // createdBy carries the username resolved through userService, not the numeric id stored
        // on the row.
        documentChatConversationMap.put("createdBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatConversation.getCreatedBy())));
        // Every timestamp in these converters passes through Cast.toKTimestamp before it becomes a
        // TIMESTAMP Value.
        documentChatConversationMap.put("createdOn",Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatConversation.getCreatedOn())));
        return documentChatConversationMap;
    }

    /**
     * Create ImmutableDictionary for DocumentChatConversation object
     *
     * @param documentChatConversation Conversation to convert to ImmutableDictionary
     * @return ImmutableDictionary of the conversation fields
     */
    public ImmutableDictionary convertConversationToImDict(DocumentChatConversation documentChatConversation) {
        return ImmutableDictionary.of(convertConversationToMap(documentChatConversation));
    }


    /**
     * Create Map of String,Value for DocumentChatMessage object
     *
     * @param documentChatMessage Message to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertMessageToMap(DocumentChatMessage documentChatMessage) {
        Map<String, Value> documentChatMessageMap = new HashMap<>();
        documentChatMessageMap.put("id", Type.INTEGER.valueOf(documentChatMessage.getId().intValue()));
        documentChatMessageMap.put("conversationId", Type.INTEGER.valueOf(documentChatMessage.getConversationId().intValue()));
        documentChatMessageMap.put("messageText", Type.STRING.valueOf(documentChatMessage.getMessageText()));
        // roleId is passed through unchanged. The conversation tests write 1 for a question and 2
        // for an answer.
        documentChatMessageMap.put("roleId", Type.INTEGER.valueOf(documentChatMessage.getRoleId().intValue()));
        documentChatMessageMap.put("createdOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatMessage.getCreatedOn())));
        return documentChatMessageMap;
    }

    /**
     * Create ImmutableDictionary for DocumentChatMessage object
     *
     * @param documentChatMessage Message to convert to ImmutableDictionary
     * @return ImmutableDictionary of the message fields
     */
    public ImmutableDictionary convertMessageToImDict(DocumentChatMessage documentChatMessage) {
        return ImmutableDictionary.of(convertMessageToMap(documentChatMessage));
    }


    /**
     * Create Map of String,Value for DocumentChatSource object
     *
     * @param documentChatSource Source to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertSourceToMap(DocumentChatSource documentChatSource) {
        Map<String, Value> documentChatSourceMap = new HashMap<>();
        documentChatSourceMap.put("id", Type.INTEGER.valueOf(documentChatSource.getId().intValue()));
        documentChatSourceMap.put("messageId", Type.INTEGER.valueOf(documentChatSource.getMessageId().intValue()));
        documentChatSourceMap.put("documentId", Type.INTEGER.valueOf(documentChatSource.getDocumentId().intValue()));
        documentChatSourceMap.put("sourceText", Type.STRING.valueOf(documentChatSource.getSourceText()));
        return documentChatSourceMap;
    }

    /**
     * Create ImmutableDictionary for DocumentChatSource object
     *
     * @param documentChatSource Source to convert to ImmutableDictionary
     * @return ImmutableDictionary of the source fields
     */
    public ImmutableDictionary convertSourceToImDict(DocumentChatSource documentChatSource) {
        return ImmutableDictionary.of(convertSourceToMap(documentChatSource));
    }

    /**
     * Create Map of String,Value for DocumentChatDocument object
     *
     * @param documentChatDocument Document to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertDocumentToMap(DocumentChatDocument documentChatDocument) {
        Map<String, Value> documentChatDocumentMap = new HashMap<>();
        documentChatDocumentMap.put("id", Type.INTEGER.valueOf(documentChatDocument.getId().intValue()));
        // The map keeps both the row id and documentId. The tests read documentId as the
        // content-store id of the uploaded file.
        documentChatDocumentMap.put("documentId", Type.INTEGER.valueOf(documentChatDocument.getDocumentId().intValue()));
        documentChatDocumentMap.put("documentUuid", Type.STRING.valueOf(documentChatDocument.getDocumentUuid()));
        documentChatDocumentMap.put("knowledgeSetId", Type.INTEGER.valueOf(documentChatDocument.getKnowledgeSetId().intValue()));
        documentChatDocumentMap.put("uploadedBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatDocument.getUploadedBy())));
        documentChatDocumentMap.put("uploadedOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatDocument.getUploadedOn())));
        return documentChatDocumentMap;
    }

    /**
     * Create ImmutableDictionary for DocumentChatDocument object
     *
     * @param documentChatDocument Document to convert to ImmutableDictionary
     * @return ImmutableDictionary of the document fields
     */
    public ImmutableDictionary convertDocumentToImDict(DocumentChatDocument documentChatDocument) {
        return ImmutableDictionary.of(convertDocumentToMap(documentChatDocument));
    }

    /**
     * Create Map of String,Value for DocumentChatFeedback object
     *
     * @param documentChatFeedback Feedback to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertFeedbackToMap(DocumentChatFeedback documentChatFeedback) {
        Map<String, Value> documentChatFeedbackMap = new HashMap<>();
        documentChatFeedbackMap.put("id", Type.INTEGER.valueOf(documentChatFeedback.getId().intValue()));
        // Only these three ids are optional: a null becomes a typed INTEGER null. A null id or
        // rating still throws.
        documentChatFeedbackMap.put("knowledgeSetId", documentChatFeedback.getKnowledgeSetId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getKnowledgeSetId().intValue()) : Type.INTEGER.nullValue());
        documentChatFeedbackMap.put("userMessageId", documentChatFeedback.getUserMessageId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getUserMessageId().intValue()) : Type.INTEGER.nullValue());
        documentChatFeedbackMap.put("systemMessageId", documentChatFeedback.getSystemMessageId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getSystemMessageId().intValue()) : Type.INTEGER.nullValue());
        documentChatFeedbackMap.put("rating", Type.INTEGER.valueOf(documentChatFeedback.getRating().intValue()));
        documentChatFeedbackMap.put("feedback", Type.STRING.valueOf(documentChatFeedback.getFeedback()));
        documentChatFeedbackMap.put("createdBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatFeedback.getCreatedBy())));
        documentChatFeedbackMap.put("createdOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatFeedback.getCreatedOn())));
        return documentChatFeedbackMap;
    }

    /**
     * Create ImmutableDictionary for DocumentChatFeedback object
     *
     * @param documentChatFeedback Feedback to convert to ImmutableDictionary
     * @return ImmutableDictionary of the feedback fields
     */
    public ImmutableDictionary convertFeedbackToImDict(DocumentChatFeedback documentChatFeedback) {
        return ImmutableDictionary.of(convertFeedbackToMap(documentChatFeedback));
    }

    /**
     * Converts a timestamp or timestamp with time zone value to its Timestamp
     * equivalent.
     * If tsVal is neither, or cannot be parsed, the current time is returned.
     * @param tsVal : Timestamp Value
     * @return return equivalent Timestamp value of given timestamp Value
     */
    public Timestamp convertDatetimeValueToTimestamp(Value tsVal) {
        // Any exception falls to the catch and yields the current time, so this never returns
        // null. That includes the NullPointerException from a null tsVal and a ParseException for
        // text in another shape.
        try {
            if (Type.TIMESTAMP_WITH_TZ.equals(tsVal.getType())) {
                // "z" parses the time zone part of the value
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a z");
                // The pattern expects month/day/year, a 12-hour clock with an AM/PM marker, then a
                // zone name. SimpleDateFormat is not thread-safe, so a new one is built on every
                // call.
                return new Timestamp(dateFormat.parse(tsVal.toString()).getTime());
            }
            else if (Type.TIMESTAMP.equals(tsVal.getType())) {
                // Interpreted in the system default time zone
                return new Timestamp(LocalDateTime.parse(tsVal.toString()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
            else {
                // Any other type is not converted, and the current time is returned as in the
                // catch below.
                return new Timestamp(System.currentTimeMillis());
            }
        }
        catch (Exception e) {
            return new Timestamp(System.currentTimeMillis());
        }

    }
}
