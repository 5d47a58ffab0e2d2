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
        Map<String, Value> DocumentChatKnowledgeSetMap = new HashMap<>();
        DocumentChatKnowledgeSetMap.put("id", Type.INTEGER.valueOf(documentChatKnowledgeSet.getId().intValue()));
        DocumentChatKnowledgeSetMap.put("name", Type.STRING.valueOf(documentChatKnowledgeSet.getName()));
        DocumentChatKnowledgeSetMap.put("description", Type.STRING.valueOf(documentChatKnowledgeSet.getDescription()));
        DocumentChatKnowledgeSetMap.put("folderId", Type.STRING.valueOf(documentChatKnowledgeSet.getFolderId()));
        DocumentChatKnowledgeSetMap.put("isPublished", Type.BOOLEAN.valueOf(documentChatKnowledgeSet.getStatusId().intValue()));
        DocumentChatKnowledgeSetMap.put("knowledgeBaseUuid", Type.STRING.valueOf(documentChatKnowledgeSet.getKnowledgeBaseUuid()));
        return DocumentChatKnowledgeSetMap;
    }


    /**
     * Create ImmutableDictionary for DocumentChatKnowledgeSet object
     *
     * @param documentChatKnowledgeSet KnowledgeSet to convert to ImmutableDictionary
     * @return ImmutableDictionary of the knowledge set fields
     */
    public ImmutableDictionary convertKnowledgeSetToImDict(DocumentChatKnowledgeSet documentChatKnowledgeSet) {
        return ImmutableDictionary.of(convertKnowledgeSetToMap(documentChatKnowledgeSet));
    }


    /**
     * Create Map of String,Value for DocumentChatConversation object
     *
     * @param documentChatConversation Conversation to convert to Map
     * @return Map of String,Value in ImmutableDictionary-friendly format
     */
    public Map<String, Value> convertConversationToMap(DocumentChatConversation documentChatConversation) {
        Map<String, Value> DocumentChatConversationMap = new HashMap<>();
        DocumentChatConversationMap.put("id", Type.INTEGER.valueOf(documentChatConversation.getId().intValue()));
        DocumentChatConversationMap.put("knowledgeSetId", Type.INTEGER.valueOf(documentChatConversation.getKnowledgeSetId().intValue()));
        DocumentChatConversationMap.put("createdBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatConversation.getCreatedBy())));
        DocumentChatConversationMap.put("createdOn",Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatConversation.getCreatedOn())));
        return DocumentChatConversationMap;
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
        Map<String, Value> DocumentChatMessageMap = new HashMap<>();
        DocumentChatMessageMap.put("id", Type.INTEGER.valueOf(documentChatMessage.getId().intValue()));
        DocumentChatMessageMap.put("conversationId", Type.INTEGER.valueOf(documentChatMessage.getConversationId().intValue()));
        DocumentChatMessageMap.put("messageText", Type.STRING.valueOf(documentChatMessage.getMessageText()));
        DocumentChatMessageMap.put("roleId", Type.INTEGER.valueOf(documentChatMessage.getRoleId().intValue()));
        DocumentChatMessageMap.put("createdOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatMessage.getCreatedOn())));
        return DocumentChatMessageMap;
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
        Map<String, Value> DocumentChatSourceMap = new HashMap<>();
        DocumentChatSourceMap.put("id", Type.INTEGER.valueOf(documentChatSource.getId().intValue()));
        DocumentChatSourceMap.put("messageId", Type.INTEGER.valueOf(documentChatSource.getMessageId().intValue()));
        DocumentChatSourceMap.put("documentId", Type.INTEGER.valueOf(documentChatSource.getDocumentId().intValue()));
        DocumentChatSourceMap.put("sourceText", Type.STRING.valueOf(documentChatSource.getSourceText()));
        return DocumentChatSourceMap;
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
        Map<String, Value> DocumentChatDocumentMap = new HashMap<>();
        DocumentChatDocumentMap.put("id", Type.INTEGER.valueOf(documentChatDocument.getId().intValue()));
        DocumentChatDocumentMap.put("documentId", Type.INTEGER.valueOf(documentChatDocument.getDocumentId().intValue()));
        DocumentChatDocumentMap.put("documentUuid", Type.STRING.valueOf(documentChatDocument.getDocumentUuid()));
        DocumentChatDocumentMap.put("knowledgeSetId", Type.INTEGER.valueOf(documentChatDocument.getKnowledgeSetId().intValue()));
        DocumentChatDocumentMap.put("uploadedBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatDocument.getUploadedBy())));
        DocumentChatDocumentMap.put("uploadedOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatDocument.getUploadedOn())));
        return DocumentChatDocumentMap;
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
        Map<String, Value> DocumentChatFeedbackMap = new HashMap<>();
        DocumentChatFeedbackMap.put("id", Type.INTEGER.valueOf(documentChatFeedback.getId().intValue()));
        DocumentChatFeedbackMap.put("knowledgeSetId", documentChatFeedback.getKnowledgeSetId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getKnowledgeSetId().intValue()) : Type.INTEGER.nullValue());
        DocumentChatFeedbackMap.put("userMessageId", documentChatFeedback.getUserMessageId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getUserMessageId().intValue()) : Type.INTEGER.nullValue());
        DocumentChatFeedbackMap.put("systemMessageId", documentChatFeedback.getSystemMessageId() != null ? Type.INTEGER.valueOf(documentChatFeedback.getSystemMessageId().intValue()) : Type.INTEGER.nullValue());
        DocumentChatFeedbackMap.put("rating", Type.INTEGER.valueOf(documentChatFeedback.getRating().intValue()));
        DocumentChatFeedbackMap.put("feedback", Type.STRING.valueOf(documentChatFeedback.getFeedback()));
        DocumentChatFeedbackMap.put("createdBy", Type.STRING.valueOf(userService.getUsernameFromId(documentChatFeedback.getCreatedBy())));
        DocumentChatFeedbackMap.put("createdOn", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(documentChatFeedback.getCreatedOn())));
        return DocumentChatFeedbackMap;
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
        try {
            if (Type.TIMESTAMP_WITH_TZ.equals(tsVal.getType())) {
                // "z" parses the time zone part of the value
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a z");
                return new Timestamp(dateFormat.parse(tsVal.toString()).getTime());
            }
            else if (Type.TIMESTAMP.equals(tsVal.getType())) {
                // Interpreted in the system default time zone
                return new Timestamp(LocalDateTime.parse(tsVal.toString()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
            else {
                return new Timestamp(System.currentTimeMillis());
            }
        }
        catch (Exception e) {
            return new Timestamp(System.currentTimeMillis());
        }

    }
}
