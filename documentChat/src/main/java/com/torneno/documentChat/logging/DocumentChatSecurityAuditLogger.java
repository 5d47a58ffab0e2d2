/*
 * Adapts DocumentChatSecurityAuditLog to the SecurityAuditLogger interface by passing each role
 * map update result straight to it. All filtering and formatting stay in that class.
 */
package com.torneno.documentChat.logging;

import com.torneno.security.changelog.RoleMapUpdateResult;
import com.torneno.security.changelog.SecurityAuditLogger;

/**
 * Delegates to DocumentChatSecurityAuditLog to log audit events for document chat role maps
 */
public class DocumentChatSecurityAuditLogger implements SecurityAuditLogger {
    private final DocumentChatSecurityAuditLog documentChatSecurityAuditLog;
    public DocumentChatSecurityAuditLogger(DocumentChatSecurityAuditLog documentChatSecurityAuditLog) {
        this.documentChatSecurityAuditLog = documentChatSecurityAuditLog;
    }
    @Override
    public void logUpdate(RoleMapUpdateResult<?> updateResult) {
        documentChatSecurityAuditLog.logUpdate(updateResult);
    }
}
