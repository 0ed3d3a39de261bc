package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's NbtCompound (class_2487): named strings, ints, bytes and
 * nested compounds; toString() gives the SNBT text that class_2522 reads back.
 */
public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** isEmpty() */
    public boolean method_33133() {
        return values.isEmpty();
    }

    public void put(String key, Object value) {
        // Values other than strings, ints, bytes and compounds throw here, whereas Minecraft's
        // NbtCompound also holds longs, floats, doubles, lists and arrays.
        if (!(value instanceof String || value instanceof Integer || value instanceof Byte || value instanceof class_2487)) {
            throw new IllegalArgumentException("Unsupported NBT value for " + key + ": " + value);
        }
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, (byte) (value ? 1 : 0));
    }

    public String getString(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public class_2487 getCompound(String key) {
        return values.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(entry.getKey().matches("[A-Za-z0-9._+-]+") ? entry.getKey() : quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            if (value instanceof String string) {
                text.append(quote(string));
            } else if (value instanceof Byte number) {
                text.append(number).append('b');
            } else {
                text.append(value);
            }
        }
        return text.append('}').toString();
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
