// Stand-in for the platform's content service implementation: the document store, in memory (folders and documents
// with their bytes, parents and role maps), holding the knowledge center root folder from the start.
package com.torneno.content;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * One counter starting at the knowledge root id numbers all content, so the constructor's root
 * folder takes exactly that id. Create checks the parent exists and the uuid is unused but ignores
 * uniqueness. Delete recurses through children when allowed. Download returns the current document
 * whatever version or lock is asked, and setRoleMap ignores the inherit flag.
 */
public class ExtendedContentService implements ContentService {
    private final Map<Long, Content> contents = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(ContentConstants.KNOWLEDGE_ROOT);

    public ExtendedContentService() {
        KnowledgeFolder root = new KnowledgeFolder();
        root.setName("Knowledge Center");
        store(root);
    }

    private Long store(Content content) {
        content.setId(nextId.getAndIncrement());
        if (content.getUuid() == null) {
            content.setUuid(UUID.randomUUID().toString());
        }
        contents.put(content.getId(), content);
        return content.getId();
    }

    @Override
    public synchronized Long create(Content content, Integer uniqueness) throws InvalidContentException, DuplicateUuidException {
        if (content.getParent() != null && !contents.containsKey(content.getParent())) {
            throw new InvalidContentException("No parent folder with id " + content.getParent());
        }
        if (content.getUuid() != null && contents.values().stream().anyMatch(other -> content.getUuid().equals(other.getUuid()))) {
            throw new DuplicateUuidException("Content with uuid " + content.getUuid() + " exists already");
        }
        return store(content);
    }

    @Override
    public Content getContent(Long id) throws InvalidContentException {
        Content content = contents.get(id);
        if (content == null) {
            throw new InvalidContentException("No content with id " + id);
        }
        return content;
    }

    @Override
    public Document[] download(Long id, Integer version, Boolean lock) throws InvalidContentException {
        if (!(getContent(id) instanceof Document document)) {
            throw new InvalidContentException("Content " + id + " is not a document");
        }
        return new Document[] {document};
    }

    @Override
    public synchronized void delete(Long id, Boolean deleteChildren) throws InvalidContentException, HasChildrenException {
        getContent(id);
        List<Long> children = contents.values().stream().filter(content -> id.equals(content.getParent()))
                .map(Content::getId).collect(Collectors.toList());
        if (!children.isEmpty() && !deleteChildren) {
            throw new HasChildrenException("Content " + id + " holds other content");
        }
        for (Long child : children) {
            delete(child, true);
        }
        contents.remove(id);
    }

    @Override
    public void setRoleMap(Long id, ContentRoleMap roleMap, Boolean inherit) throws InvalidContentException {
        getContent(id).setRoleMap(roleMap);
    }
}
