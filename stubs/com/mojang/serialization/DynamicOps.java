/* Plain stand-in for DataFixerUpper's DynamicOps: only what the codecs here need to read and write a format (maps keyed by strings). */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    default T createBoolean(boolean value) { return createNumeric((byte) (value ? 1 : 0)); }

    T createList(Stream<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** The elements of a list, for the codecs here. */
    default DataResult<List<T>> getList(T input) { return getStream(input).map(Stream::toList); }
}
