/*
 * Storage lives only in memory for the JVM here, whereas Cobblemon saves parties and PCs.
 */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

/** Stand-in for Cobblemon's main object: its Pokémon storage. */
public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }
}
