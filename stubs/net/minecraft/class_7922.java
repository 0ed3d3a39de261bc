package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's DefaultedRegistry (class_7922): entries by id, the default for unknown ids. */
public class class_7922<T> {
    private final Map<String, T> entries = new HashMap<>();
    private final String defaultId;

    public class_7922(String defaultId) {
        this.defaultId = defaultId;
    }

    public void register(String id, T value) {
        entries.put(id, value);
    }

    /** get(id) */
    public T method_10223(class_2960 id) {
        return entries.getOrDefault(id.toString(), entries.get(defaultId));
    }
}
