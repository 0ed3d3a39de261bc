package me.lucko.fabric.api.permissions.v0;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Stand-in for the Fabric permissions API with its provider: the nodes granted to each player.
 * A node not granted answers the caller's default.
 */
public final class Permissions {
    private static final Map<UUID, Set<String>> GRANTED = new ConcurrentHashMap<>();

    private Permissions() {
    }

    public static boolean check(class_3222 player, String permission, boolean defaultValue) {
        // Nodes can only be granted here, so a true default always passes, unlike real providers,
        // which can deny.
        return GRANTED.getOrDefault(player.method_5667(), Set.of()).contains(permission) || defaultValue;
    }

    public static void grant(class_3222 player, String permission) {
        GRANTED.computeIfAbsent(player.method_5667(), uuid -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
