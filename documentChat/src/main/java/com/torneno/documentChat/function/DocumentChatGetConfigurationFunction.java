/*
 * Resolves the key by ConfigKey constant name and returns the matching limit from
 * DocumentChatConfiguration as an integer, or a null integer for a name that matches no constant.
 */
package com.torneno.documentChat.function;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.config.DocumentChatConfiguration;

/**
 * Function returning a Document Chat configuration value by key
 */
public class DocumentChatGetConfigurationFunction extends Function{
    private static final long serialVersionUID = 1;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetConfiguration");

    private final DocumentChatConfiguration documentChatConfiguration;

    public DocumentChatGetConfigurationFunction(
        DocumentChatConfiguration documentChatConfiguration) {

        this.documentChatConfiguration = documentChatConfiguration;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);
        String key = value[0].getValue().toString();
        try {
            // valueOf matches the exact constant name, case included. "MAX_DOCUMENT_SIZE" gives
            // 10485760 when the default applies. "MAX_CONVERSATION_RETENTION_IN_DAYS" is that
            // constant's key string, not its name, so it yields the null integer. intValue narrows
            // the Long to int.
            return Type.INTEGER.valueOf(
                documentChatConfiguration.getConfigurationValue(DocumentChatConfiguration.ConfigKey.valueOf(key)).intValue()
            );
        } catch (IllegalArgumentException e) {
            return Type.INTEGER.nullValue();
        }
    }
}
