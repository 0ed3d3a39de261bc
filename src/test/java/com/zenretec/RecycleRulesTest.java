/*
 * Calls the recycle service directly, not through the menu, and checks the message key of each
 * result. Each test joins its own player and puts changed limits back afterwards, because the
 * config is shared by the whole class.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.zenretec.model.PokemonHandle;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The refusals of RecycleService, each leaving the Pokémon with the player. */
class RecycleRulesTest extends ServerTestBase {
    /**
     * UUIDs of the player's listed Pokémon, in listing order, so a test can pass part of the list
     * as a selection.
     */
    private static List<UUID> party(String name) {
        return mod().cobblemon().listPokemon(player(name), true, true).stream().map(handle -> handle.snapshot().uuid()).toList();
    }

    private static String recycle(String name, List<UUID> pokemon) {
        return mod().recycle().recycle(player(name), pokemon).message();
    }

    @Test
    void selectionMustBeNonEmptyWithinTheMaximumAndStillPresent() {
        run("join Ash 0", "catch cobblemon:magikarp 5", "catch cobblemon:magikarp 6");
        assertEquals("nothing_selected", recycle("Ash", List.of()));
        // A limit of 1 against the two caught Pokémon makes the batch fail as a whole; the limit
        // goes back to 45 before the next call.
        mod().configManager().config().protections.maximumPerTransaction = 1;
        assertEquals("transaction_failed", recycle("Ash", party("Ash")));
        mod().configManager().config().protections.maximumPerTransaction = 45;
        // A random UUID matches nothing the player owns, so the batch is refused as invalid.
        assertEquals("invalid_pokemon", recycle("Ash", List.of(UUID.randomUUID())));
        // None of the refusals above removed anything: both Magikarp remain.
        assertEquals(2, party("Ash").size());
    }

    @Test
    void cooldownAndDuplicateRewardsAreRefused() {
        run("join Misty 0", "catch cobblemon:magikarp 5", "catch cobblemon:magikarp 6");
        PokemonHandle first = mod().cobblemon().listPokemon(player("Misty"), true, false).getFirst();
        // The first recycle succeeds, so the next call, made right after it, is refused by the
        // cooldown.
        assertEquals("recycled", recycle("Misty", List.of(first.snapshot().uuid())));
        assertEquals("cooldown", recycle("Misty", party("Misty")));

        run("join Gary 0");
        // The same Pokémon object, with the same UUID, is put into a second player's party, and
        // recycling it is refused because that UUID was already rewarded.
        Cobblemon.INSTANCE.getStorage().getParty(player("Gary")).add((Pokemon) first.pokemon());
        assertEquals("already_recycled", recycle("Gary", List.of(first.snapshot().uuid())));
    }

    @Test
    void dailyCountAndRewardLimitsRefuseTheWholeBatch() throws IOException {
        // A daily limit of one Pokémon and a reward of 30 are set; both are put back at the end
        // for the other tests.
        configure("dailyLimits.maximumPokemon", 1, "dailyLimits.maximumReward", 30);
        run("join Brock 0", "catch cobblemon:magikarp 5", "catch cobblemon:magikarp 6", "catch cobblemon:eevee 5");
        assertEquals("daily_limit", recycle("Brock", party("Brock").subList(0, 2)));
        assertEquals("daily_limit", recycle("Brock", party("Brock").subList(2, 3)));
        // Neither refused batch removed a Pokémon.
        assertEquals(3, party("Brock").size());
        configure("dailyLimits.maximumPokemon", 30, "dailyLimits.maximumReward", 10000);
    }
}
