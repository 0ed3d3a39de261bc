package net.minecraft;

/** Stand-in for Minecraft's Formatting (class_124); field_1068 is WHITE. */
public enum class_124 {
    field_1068
}
