/*
 * Immutable record wrapping a list of document ID strings.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public record GetDocumentTableKeyRequest(List<String> documentIds) {}
