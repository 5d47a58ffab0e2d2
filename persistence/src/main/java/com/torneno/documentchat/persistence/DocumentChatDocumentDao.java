/*
 * Declares finding the documents of a knowledge set and finding a single document by its uuid.
 */
package com.torneno.documentchat.persistence;

import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface DocumentChatDocumentDao extends GenericDao<DocumentChatDocument, Long> {
    List<DocumentChatDocument> getDocumentsByKnowledgeSetId(Long knowledgeSetId);

    DocumentChatDocument getDocumentByUuid(String uuid);
}
