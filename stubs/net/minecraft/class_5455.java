package net.minecraft;

/** Stand-in for Minecraft's DynamicRegistryManager (class_5455): registry access handed to NBT calls. */
public class class_5455 {
}
