/*
 * Immutable pair of a document id and a string value, sent by putDocumentHashes and putSyncIds.
 */
package com.torneno.documentChat.models.knowledgeBase;

public record DocumentValue(String documentId, String documentValue) {}
