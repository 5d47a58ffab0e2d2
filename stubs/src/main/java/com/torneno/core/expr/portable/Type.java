// Stand-in for the platform's expression types: each type names the Java value it holds and how that value prints.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Each constant pairs a display name with a printer that Value.toString uses, giving empty text
 * for null. BOOLEAN prints any non-zero integer as true. getType caches record types per qualified
 * name, named by the local part and printed with String.valueOf.
 */
public final class Type<T> {
    private static final Map<QName, Type<?>> TYPES = new ConcurrentHashMap<>();
    private static final DateTimeFormatter WITH_TIME_ZONE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a z");

    public static final Type<Integer> INTEGER = new Type<>("Integer", String::valueOf);
    public static final Type<String> STRING = new Type<>("Text", text -> text);
    /** Booleans are integers: 1 is true, 0 is false. */
    public static final Type<Integer> BOOLEAN = new Type<>("Boolean", flag -> String.valueOf(flag != null && flag != 0));
    public static final Type<LocalDateTime> TIMESTAMP = new Type<>("Datetime", LocalDateTime::toString);
    public static final Type<ZonedDateTime> TIMESTAMP_WITH_TZ = new Type<>("DatetimeWithTimeZone", WITH_TIME_ZONE::format);
    public static final Type<ImmutableDictionary> MAP = new Type<>("Map", String::valueOf);
    public static final Type<ImmutableDictionary[]> LIST_OF_MAP = new Type<>("List of Map", Arrays::toString);
    public static final Type<String[]> LIST_OF_STRING = new Type<>("List of Text", Arrays::toString);
    public static final Type<Integer[]> LIST_OF_INTEGER = new Type<>("List of Integer", Arrays::toString);
    public static final Type<String> USERNAME = new Type<>("User", name -> name);
    public static final Type<Long> GROUP = new Type<>("Group", String::valueOf);

    private final String name;
    private final Function<T, String> printer;

    private Type(String name, Function<T, String> printer) {
        this.name = name;
        this.printer = printer;
    }

    /** The record type of that qualified name. */
    @SuppressWarnings("unchecked")
    public static <T> Type<T> getType(QName qualifiedName) {
        return (Type<T>) TYPES.computeIfAbsent(qualifiedName, qName -> new Type<>(qName.getLocalPart(), String::valueOf));
    }

    public Value<T> valueOf(T value) {
        return new Value<>(this, value);
    }

    public Value<T> nullValue() {
        return new Value<>(this, null);
    }

    String print(T value) {
        return value == null ? "" : printer.apply(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
