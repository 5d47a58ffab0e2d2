// Stand-in for the platform's content service: the document store.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

public interface ContentService {
    Long create(Content content, Integer uniqueness) throws InvalidContentException, StorageLimitException, PrivilegeException,
            InsufficientNameUniquenessException, DuplicateUuidException;

    Content getContent(Long id) throws InvalidContentException, PrivilegeException;

    Document[] download(Long id, Integer version, Boolean lock) throws InvalidContentException, InvalidVersionException,
            PrivilegeException, AppianStorageException;

    void delete(Long id, Boolean deleteChildren) throws InvalidContentException, PrivilegeException, HasChildrenException;

    void setRoleMap(Long id, ContentRoleMap roleMap, Boolean inherit) throws InvalidContentException, PrivilegeException;
}
