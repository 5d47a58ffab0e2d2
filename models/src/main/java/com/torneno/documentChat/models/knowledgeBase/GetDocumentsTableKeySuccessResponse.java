/*
 * Success response holding a list of document id and value pairs.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public record GetDocumentsTableKeySuccessResponse(List<DocumentValue> documentValues) implements KnowledgeBaseFeatureResponse {}
