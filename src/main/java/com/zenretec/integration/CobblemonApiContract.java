/*
 * Calls each Cobblemon member that the bridge otherwise looks up by name, directly and with its
 * real signature. A renamed or re-typed Cobblemon method then fails the build here, rather than
 * only failing at run time when a reflective lookup finds nothing.
 */
package com.zenretec.integration;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_2487;
import net.minecraft.class_3222;

/**
 * Direct references to the Cobblemon APIs that the bridge reaches through reflection.
 */
final class CobblemonApiContract {
    private CobblemonApiContract() {
    }

    /**
     * Each add is paired with its remove, and the tag saveToNBT returns feeds loadFromNBT, in the
     * same order the bridge uses these calls.
     */
    static void verify(class_3222 player, Pokemon pokemon) {
        PokemonStoreManager manager = Cobblemon.INSTANCE.getStorage();
        PokemonStore<?> party = manager.getParty(player);
        PokemonStore<?> pc = manager.getPC(player);

        party.add(pokemon);
        party.remove(pokemon);
        pc.add(pokemon);
        pc.remove(pokemon);

        class_2487 tag = pokemon.saveToNBT(player.method_56673(), new class_2487());
        pokemon.loadFromNBT(player.method_56673(), tag);

        pokemon.heldItem();
        pokemon.getIvs().total();
        pokemon.getDisplayName(false);
        pokemon.isLegendary();
        pokemon.isMythical();
        pokemon.isUltraBeast();
        pokemon.getSpecies().getResourceIdentifier();
    }
}
