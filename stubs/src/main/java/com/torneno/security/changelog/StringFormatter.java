// Stand-in for the platform's formatter of a role map into audit-log text.
package com.torneno.security.changelog;

public interface StringFormatter {
    String format(Object roleMap);
}
