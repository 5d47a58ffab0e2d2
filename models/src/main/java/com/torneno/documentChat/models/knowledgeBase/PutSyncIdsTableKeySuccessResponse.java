/*
 * Success response holding a list of numeric sync ids.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public record PutSyncIdsTableKeySuccessResponse(List<Long> syncIds) implements KnowledgeBaseFeatureResponse {}
