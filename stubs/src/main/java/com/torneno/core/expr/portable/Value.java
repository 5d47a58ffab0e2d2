// Stand-in for the platform's expression value: a Java value with its type.
package com.torneno.core.expr.portable;

public class Value<T> {
    private final Type<T> type;
    private final T value;

    Value(Type<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /** The value a variant holds, or this value itself. */
    public Value<?> getRuntimeValue() {
        return value instanceof Value<?> inner ? inner.getRuntimeValue() : this;
    }

    public int intValue() {
        return (int) longValue();
    }

    public long longValue() {
        return value instanceof Number number ? number.longValue() : Long.parseLong(toString().trim());
    }

    @Override
    public String toString() {
        return type.print(value);
    }
}
