package com.torneno.documentChat.models.documentChat;

// Marker interface to group responses from document chat service
public interface DocumentChatResponse {}
