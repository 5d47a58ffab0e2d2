/*
 * Deletes one content folder by id and reports through a boolean whether the delete went through.
 */
package com.torneno.documentChat.function;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.function.Supplier;

public class DocumentChatDeleteKnowledgeSetFolderReaction implements ReactionFunction {
    private static final String DOCUMENT_CHAT_DELETE_KNOWLEDGE_SET_FOLDER_REACTION = "document_chat_delete_knowledge_set_folder_reaction";

    private final Supplier<ContentService> contentServiceSupplier;

    public DocumentChatDeleteKnowledgeSetFolderReaction(Supplier<ContentService> contentServiceSupplier) {
        this.contentServiceSupplier = contentServiceSupplier;
    }

    @Override
    public String getKey() {
        return DOCUMENT_CHAT_DELETE_KNOWLEDGE_SET_FOLDER_REACTION;
    }

    @Override
    public Value activate(Value[] value) {
        ParameterCountException.check(value, 1,1);
        // The id arrives as an integer value and is widened to long for ContentService.delete.
        long folderId = value[0].intValue();

        try {
            // The delete is always called with true as its second argument. Any content, privilege
            // or has-children exception becomes a false result rather than propagating.
            contentServiceSupplier.get().delete(folderId, true);
        } catch (InvalidContentException | PrivilegeException | HasChildrenException e) {
            return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
        }

        // True is returned only when delete finished without one of the three caught exceptions.
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }
}
