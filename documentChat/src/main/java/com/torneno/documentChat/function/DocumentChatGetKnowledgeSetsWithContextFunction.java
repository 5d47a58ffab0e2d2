/*
 * Lists the knowledge sets in the current user's context, filtered by a minimum role given by
 * name, as a list of dictionaries. The constructor builds a fixed lookup from the two document
 * chat role names to their Role objects. eval resolves the argument through that lookup and passes
 * the Role to the service. An empty effective username, or a name outside the lookup, returns an
 * empty list without calling the service.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSet;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentChatGetKnowledgeSetsWithContextFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetKnowledgeSetsWithContext");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    /**
     * Holds exactly the administrator and viewer roles, keyed by their getName() values. It is
     * filled once in the constructor and only read afterwards.
     */
    private final Map<String, Role> roleNameToRole;

    public DocumentChatGetKnowledgeSetsWithContextFunction(DocumentChatService documentChatService, DocumentChatDataConverter documentChatDataConverter) {
        this.documentChatService = documentChatService;
        this.converter = documentChatDataConverter;

        roleNameToRole = new HashMap<>();
        roleNameToRole.put(Roles.DOCUMENT_CHAT_ADMINISTRATOR.getName(), Roles.DOCUMENT_CHAT_ADMINISTRATOR);
        roleNameToRole.put(Roles.DOCUMENT_CHAT_VIEWER.getName(), Roles.DOCUMENT_CHAT_VIEWER);
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        String minimumRoleName = value[0].toString();

        String username = context.getEffectiveUsername();

        // Example: a minimumRoleName naming neither role, or an empty username, returns an empty
        // list rather than an error.
        if (username.isEmpty() || !roleNameToRole.containsKey(minimumRoleName)) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }

        Role minimumRole = roleNameToRole.get(minimumRoleName);

        List<DocumentChatKnowledgeSet> knowledgeSets = documentChatService.getKnowledgeSetsWithContext(minimumRole);

        // The empty branch returns the same empty list that the stream would build from an empty
        // service result.
        if (knowledgeSets.isEmpty()) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        } else {
            return Type.LIST_OF_MAP.valueOf(knowledgeSets.stream()
                    .map(converter::convertKnowledgeSetToImDict)
                    .collect(Collectors.toList())
                    .toArray(new ImmutableDictionary[0]));
        }
    }
}
