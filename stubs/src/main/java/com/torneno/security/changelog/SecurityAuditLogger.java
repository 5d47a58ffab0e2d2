// Stand-in for the platform's security audit logger contract.
package com.torneno.security.changelog;

public interface SecurityAuditLogger {
    void logUpdate(RoleMapUpdateResult<?> updateResult);
}
