/*
 * Marker type with no methods, shared by every success and error response.
 */
package com.torneno.documentChat.models.knowledgeBase;

public interface KnowledgeBaseFeatureResponse {
}
