/*
 * Record wrapping a list of DocumentValue entries as one request.
 */
package com.torneno.documentChat.models.knowledgeBase;

import java.util.List;

public record PutDocumentValueRequest(List<DocumentValue> documentValues) {}
