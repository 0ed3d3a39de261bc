package com.cobblemon.mod.common.pokemon;

import java.util.Set;

import net.minecraft.class_2960;

/** Stand-in for Cobblemon's Species: its id and labels such as legendary or paradox. */
public class Species {
    private final class_2960 identifier;
    private final Set<String> labels;

    public Species(class_2960 identifier, Set<String> labels) {
        this.identifier = identifier;
        this.labels = Set.copyOf(labels);
    }

    public class_2960 getResourceIdentifier() {
        return identifier;
    }

    public Set<String> getLabels() {
        return labels;
    }
}
