/*
 * Records changes to document chat role maps as CSV rows on a separate audit logger. logUpdate
 * filters each update result, then renders the previous and new role maps as strings and logs them
 * together with the user, object name and object UUID. The nested layout supplies the column names
 * that these rows follow.
 */
package com.torneno.documentChat.logging;

import com.torneno.common.logging.CsvLayout;
import com.torneno.security.changelog.RoleMapStringFormatterProvider;
import com.torneno.security.changelog.RoleMapUpdateResult;
import com.torneno.security.changelog.StringFormatter;

import java.util.List;

import org.apache.log4j.Logger;

public class DocumentChatSecurityAuditLog {

    public static final String LOGGER_NAME = "com.appian.audit.documentChatRolemap";

    public static final String TIMESTAMP = "Timestamp";
    public static final String USERNAME = "Username";
    public static final String OBJECT_NAME = "Name";
    public static final String OBJECT_UUID = "UUID";
    public static final String PREVIOUS_VALUE = "Previous Rolemap";
    public static final String NEW_VALUE = "New Rolemap";

    private static final Logger SECURITY_AUDIT_LOG = Logger.getLogger(LOGGER_NAME);

    /**
     * The column order must match the order of values passed to info in logUpdate. Timestamp comes
     * first because the layout adds that column itself.
     */
    private static final List<String> FIELD_NAMES = List.of(
        TIMESTAMP,
        USERNAME,
        OBJECT_NAME,
        OBJECT_UUID,
        PREVIOUS_VALUE,
        NEW_VALUE
    );

    private final RoleMapStringFormatterProvider stringFormatterProvider;

    public DocumentChatSecurityAuditLog(RoleMapStringFormatterProvider stringFormatterProvider) {
        this.stringFormatterProvider = stringFormatterProvider;
    }

    private boolean isLogEnabled() {
        return SECURITY_AUDIT_LOG.isInfoEnabled();
    }

    public void logUpdate(RoleMapUpdateResult<?> updateResult) {
        // Only non-system updates that have a previous role map and report a change are logged.
        // isLogEnabled is checked first, so no formatting work is done when info logging is off.
        if (isLogEnabled()
            && !updateResult.isSystem()
            && updateResult.getPreviousRoleMap() != null
            && updateResult.hasUpdated()) {
            String user = updateResult.getUser();
            String objectName = updateResult.getName();
            String objectUuid = updateResult.getObjectUuid();
            // A single formatter, chosen from the new role map, renders both maps, so the two
            // strings are written in the same form.
            StringFormatter stringFormatter = stringFormatterProvider.getRoleMapStringFormatter(updateResult.newRoleMap);
            String previousRoleMapString = updateResult.getPreviousRoleMapString(stringFormatter);
            String newRoleMapString = updateResult.getNewRoleMapString(stringFormatter);
            SECURITY_AUDIT_LOG.info(List.of(user, objectName, objectUuid, previousRoleMapString, newRoleMapString));
        }
    }

    /**
     * setAddTimestamp(true) supplies the Timestamp column, so the rows logged above carry only the
     * other five fields.
     */
    public static class DocumentChatSecurityAuditLogLayout extends CsvLayout {
        public DocumentChatSecurityAuditLogLayout(){
            setColumnNamesList(FIELD_NAMES);
            setAddTimestamp(true);
        }
    }
}
