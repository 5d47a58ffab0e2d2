// Stand-in for the platform's value casts: a database timestamp as an expression timestamp (local date-time).
package com.torneno.core.type;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public final class Cast {
    private Cast() {
    }

    public static LocalDateTime toKTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }
}
