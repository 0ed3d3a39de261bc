/*
 * Stats are keyed by plain strings here, whereas Cobblemon keys IVs by its Stat type.
 */
package com.cobblemon.mod.common.pokemon;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Cobblemon's IVs: six stat values, iterable as map entries. */
public class IVs implements Iterable<Map.Entry<String, Integer>> {
    public static final String[] STATS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

    private final Map<String, Integer> values = new LinkedHashMap<>();

    public IVs() {
        for (String stat : STATS) {
            values.put(stat, 0);
        }
    }

    public void set(String stat, int value) {
        values.put(stat, value);
    }

    public int get(String stat) {
        return values.get(stat);
    }

    public int total() {
        return values.values().stream().mapToInt(Integer::intValue).sum();
    }

    @Override
    public Iterator<Map.Entry<String, Integer>> iterator() {
        return values.entrySet().stream()
                .<Map.Entry<String, Integer>>map(entry -> new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()))
                .iterator();
    }
}
