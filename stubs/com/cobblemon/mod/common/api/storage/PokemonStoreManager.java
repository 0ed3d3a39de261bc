package com.cobblemon.mod.common.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/** Stand-in for Cobblemon's storage manager: each player's party (at most 6) and PC, kept in memory. */
public final class PokemonStoreManager {
    private final Map<UUID, PokemonStore<?>> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PokemonStore<?>> pcs = new ConcurrentHashMap<>();

    public PokemonStore<?> getParty(class_3222 player) {
        return parties.computeIfAbsent(player.method_5667(), uuid -> new PokemonStore<Integer>(6));
    }

    public PokemonStore<?> getPC(class_3222 player) {
        // The PC has no capacity limit here, unlike Cobblemon's box-based PC.
        return pcs.computeIfAbsent(player.method_5667(), uuid -> new PokemonStore<Integer>(Integer.MAX_VALUE));
    }
}
