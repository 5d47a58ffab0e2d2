// Stand-in for the platform's record value: named fields holding values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Record {
    Value getValue(String fieldName);
}
