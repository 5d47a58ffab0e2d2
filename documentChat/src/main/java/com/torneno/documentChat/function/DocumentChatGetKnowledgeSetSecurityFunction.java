/*
 * Returns the role map of one knowledge set as a record of the role map definition type. The
 * service first loads the role map, then turns it into a definition. That definition's value is
 * cast to a Record and wrapped in the type named by RoleMapDefinitionConstants.QNAME. Lack of
 * privileges and a missing knowledge set are both rethrown as IllegalArgumentException, with the
 * id in the message.
 */
package com.torneno.documentChat.function;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RoleMapDefinitionConstants;
import com.torneno.documentChat.DocumentChatService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;

public class DocumentChatGetKnowledgeSetSecurityFunction extends Function {

    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetKnowledgeSetSecurity");

    private final DocumentChatService documentChatService;

    public DocumentChatGetKnowledgeSetSecurityFunction(DocumentChatService documentChatService) {
        this.documentChatService = documentChatService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        Long knowledgeSetId = value[0].longValue();

        try {
            final RoleMap knowledgeSetRm = documentChatService.getRoleMap(knowledgeSetId);
            // The cast assumes the definition's underlying value is a Record; any other value type
            // throws ClassCastException here.
            final Record roleMapDefinition = (Record) documentChatService.toRoleMapDefinition(knowledgeSetRm).toValue().getValue();
            return Type.getType(RoleMapDefinitionConstants.QNAME).valueOf(roleMapDefinition);
        } catch (InsufficientPrivilegesException insufficientPrivilegesException) {
            // eval declares only ScriptException, so these checked exceptions cannot pass through
            // unchanged and are wrapped in an unchecked exception. The message names the knowledge
            // set administrator requirement.
            throw new IllegalArgumentException("User needs to be at least knowledge set administrator for the following id: " + knowledgeSetId);
        } catch (ObjectNotFoundException objectNotFoundException) {
            throw new IllegalArgumentException("Knowledge set with the following id was not found: " + knowledgeSetId);
        }
    }
}
