/*
 * Takes no arguments and returns all site feedback as a list of dictionaries. The service call may
 * throw InsufficientPrivilegesException, and that case is logged and turned into an empty list. As
 * a result, a caller without the privilege sees the same result as a site with no feedback.
 * Entries come from the shared feedback converter, so they have the same shape as knowledge set
 * feedback.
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
import com.torneno.exceptions.InsufficientPrivilegesException;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentChatGetSiteFeedbackFunction extends Function {

    /**
     * Used only to record the privilege failure.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatGetSiteFeedbackFunction.class);
    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "documentChatGetSiteFeedback");

    private final DocumentChatService documentChatService;
    private final DocumentChatDataConverter converter;

    public DocumentChatGetSiteFeedbackFunction(DocumentChatService documentChatService
            , DocumentChatDataConverter converter) {
        this.documentChatService = documentChatService;
        this.converter = converter;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 0, 0);

        try {
            return Type.LIST_OF_MAP.valueOf(documentChatService.getSiteFeedback()
                    .stream()
                    .map(converter::convertFeedbackToImDict)
                    .collect(Collectors.toList())
                    .toArray(new ImmutableDictionary[0]));
        } catch (InsufficientPrivilegesException e) {
            // The log entry carries neither the user name nor the exception; it records only that
            // the read was refused.
            LOG.error("InsufficientPrivilegesException - unable to retrieve site feedback for user");
            // Returning an empty list instead of throwing keeps the evaluating expression from
            // failing for a user without access.
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }
    }
}
