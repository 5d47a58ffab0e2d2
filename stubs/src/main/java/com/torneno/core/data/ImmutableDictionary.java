// Stand-in for the platform's dictionary value: an ordered, unmodifiable map of field names to values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fields keep insertion order and are copied, so later changes to the source map don't show;
 * odd-length or mistyped varargs throw.
 */
public final class ImmutableDictionary implements Record {
    private final Map<String, Value> fields;

    private ImmutableDictionary(Map<String, Value> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public static ImmutableDictionary of(Map<String, Value> fields) {
        return new ImmutableDictionary(fields);
    }

    /** A dictionary of alternating field names and values. */
    public static ImmutableDictionary of(Object... namesAndValues) {
        Map<String, Value> fields = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put((String) namesAndValues[i], (Value) namesAndValues[i + 1]);
        }
        return new ImmutableDictionary(fields);
    }

    public Value get(String fieldName) {
        return fields.get(fieldName);
    }

    @Override
    public Value getValue(String fieldName) {
        return get(fieldName);
    }

    public boolean containsKey(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Set<String> getFieldKeys() {
        return fields.keySet();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
