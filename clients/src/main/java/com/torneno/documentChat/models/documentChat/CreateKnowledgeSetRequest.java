/*
 * Empty request class with no fields or methods; it carries no data.
 */
package com.torneno.documentChat.models.documentChat;

public class CreateKnowledgeSetRequest {}
