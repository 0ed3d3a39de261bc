package com.zenretec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.BitSet;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ReflectionUtilTest {
    @Test
    void aMethodThatCannotBeCalledPassesToTheNextName() {
        // The JDK's unmodifiable map class is not open to reflection, so its values() is skipped and the entries are summed.
        assertEquals(62, ReflectionUtil.sumNumericValues(Collections.unmodifiableMap(new TreeMap<>(Map.of("hp", 31, "speed", 31)))));
        // get(int) cannot take null, so equals(Object) is called instead.
        assertEquals(false, ReflectionUtil.call(new BitSet(), (Object) null, "get", "equals"));
    }
}
