// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: an indexed list of a packet's fields (see README).
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final List<T> values = new ArrayList<>();

    public T read(int fieldIndex) {
        // Out-of-range reads give null and writes grow the list here, where ProtocolLib throws on
        // a bad index.
        return fieldIndex < values.size() ? values.get(fieldIndex) : null;
    }

    public StructureModifier<T> write(int fieldIndex, T value) {
        while (values.size() <= fieldIndex) values.add(null);
        values.set(fieldIndex, value);
        return this;
    }
}
