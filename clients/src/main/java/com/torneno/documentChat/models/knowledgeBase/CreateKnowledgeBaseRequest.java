/*
 * Empty request class with no fields or methods, carrying no data.
 */
package com.torneno.documentChat.models.knowledgeBase;

public class CreateKnowledgeBaseRequest {}
