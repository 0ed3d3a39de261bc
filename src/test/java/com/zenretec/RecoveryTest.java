/*
 * Builds a database by hand with transactions stopped at different stages, closes it, and then
 * starts a server on the same folder. Startup marks interrupted transactions RECOVERY_PENDING and
 * drops a FAILED one stored 400 days earlier. Each player's join then settles that player's
 * transactions: it returns the Pokémon, reverses the reward from its saved context, or moves the
 * transaction to MANUAL_REVIEW.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;
import com.zenretec.database.RecycleRepository;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecoverableTransaction;
import com.zenretec.model.RecycleQuote;

import example.ExampleServer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transactions cut off by a crash are written before the server starts, as a crashed run leaves them. */
class RecoveryTest {
    @TempDir
    Path gameDir;

    /**
     * Name-based UUID from "OfflinePlayer:" plus the name, the scheme used for offline players, so
     * the ids stored here match the players that later join by name.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only speed is set, to 31, so an IV total of 31 on a returned Pokémon shows that its saved
     * data was used.
     */
    private static Pokemon pokemon(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(new Species(class_2960.method_12829("cobblemon:eevee"), Set.of()));
        pokemon.setLevel(level);
        pokemon.getIvs().set("speed", 31);
        return pokemon;
    }

    /**
     * Inserts a pending row with a fixed quote worth 23, then sets its status and reward state the
     * way a run stopped at that stage would leave them. The data string is the stored Pokémon
     * text, which may be empty or unreadable.
     */
    private static void cutOff(RecycleRepository repository, String id, String name, Pokemon pokemon, String data, String status, String rewardState, Instant at) {
        PokemonSnapshot snapshot = new PokemonSnapshot(pokemon.getUuid(), "cobblemon:eevee", "Eevee", pokemon.getLevel(), false, false, false, false, false, false, false, 31, 16.7, "standard", "unknown", "unknown", "unknown", 1.0);
        RecycleQuote quote = new RecycleQuote(BigDecimal.TEN, new BigDecimal("23"), BigDecimal.ZERO, new BigDecimal("23"), BigDecimal.ONE, BigDecimal.ONE, "", true, "");
        repository.insertPending(id, uuid(name), name, snapshot, quote, data, "party", at);
        repository.markTransaction(id, status, "", rewardState);
    }

    @Test
    void cutOffTransactionsAreQueuedAtStartAndSettledWhenThePlayerJoins() throws Exception {
        Path data = gameDir.resolve("config/zenretec/data");
        Files.createDirectories(data);
        RecycleRepository crashed = new RecycleRepository(data);
        crashed.initialize();
        Pokemon ashs = pokemon(30);
        // Ash's reward was in progress: the saved context says the balance was 10 before it, and
        // the stored balance is 33, which is 10 plus 23.
        cutOff(crashed, "RCY-ASH", "Ash", ashs, ashs.saveToNBT(new class_5455(), new class_2487()).toString(), "REWARD_PENDING", "UNKNOWN", Instant.now());
        crashed.setRewardContext("RCY-ASH", "INTERNAL_POINTS", BigDecimal.TEN);
        crashed.setPoints(uuid("Ash"), new BigDecimal("33"));
        Pokemon mistys = pokemon(12);
        // Misty's Pokémon was removed before any reward; Brock's transaction has no stored data to
        // return.
        cutOff(crashed, "RCY-MISTY", "Misty", mistys, mistys.saveToNBT(new class_5455(), new class_2487()).toString(), "POKEMON_REMOVED", "NONE", Instant.now());
        cutOff(crashed, "RCY-BROCK", "Brock", pokemon(5), "", "POKEMON_REMOVED", "NONE", Instant.now());
        // Gary's reward was applied (4 before, 27 after), but his stored data is cut off.
        cutOff(crashed, "RCY-GARY", "Gary", pokemon(7), "{level:", "REWARD_APPLIED", "APPLIED", Instant.now());
        crashed.setRewardContext("RCY-GARY", "INTERNAL_POINTS", new BigDecimal("4"));
        crashed.setPoints(uuid("Gary"), new BigDecimal("27"));
        cutOff(crashed, "RCY-OLD", "Brock", pokemon(5), "", "FAILED", "NONE", Instant.now().minus(Duration.ofDays(400)));
        // Closed before the server opens the same database folder.
        crashed.close();

        List<String> output = new ArrayList<>();
        ExampleServer example = new ExampleServer(gameDir, output::add);
        RecycleRepository repository = ZenreTecMod.context().repository();
        // Ash is not online at startup, so his transaction is only queued.
        assertEquals("RECOVERY_PENDING", repository.transaction("RCY-ASH").orElseThrow().status());
        assertTrue(repository.transaction("RCY-OLD").isEmpty());

        example.handle("join Ash 0");
        assertTrue(output.contains("chat → Ash: Recovered 1 Pokémon from an interrupted recycle transaction."), output.toString());
        // The balance goes back from 33 to the 10 in the saved context, and the Pokémon returns
        // with the same UUID, level and IVs.
        assertEquals(BigDecimal.TEN, repository.points(uuid("Ash")));
        Pokemon returned = (Pokemon) Cobblemon.INSTANCE.getStorage().getParty(example.player()).iterator().next();
        assertEquals(List.of(ashs.getUuid(), 30, 31), List.of(returned.getUuid(), returned.getLevel(), returned.getIvs().total()));
        assertEquals("RESTORED", repository.transaction("RCY-ASH").orElseThrow().status());

        // A class_3222 for Misty is built and her Pokémon added to its party before she joins, so
        // recovery must find it there and leave exactly one.
        class_3222 misty = new class_3222(example.server(), new GameProfile(uuid("Misty"), "Misty"), 0);
        Cobblemon.INSTANCE.getStorage().getParty(misty).add(mistys);
        example.handle("join Misty 0");
        assertTrue(output.contains("chat → Misty: Recovered 1 Pokémon from an interrupted recycle transaction."), output.toString());
        assertEquals(1, ZenreTecMod.context().cobblemon().listPokemon(example.player(), true, true).size());

        example.handle("join Brock 0");
        // With no data to return, Brock's transaction is left in MANUAL_REVIEW.
        assertTrue(output.contains("chat → Brock: 1 transaction(s) require administrator review. Your data was preserved."), output.toString());
        assertEquals("MANUAL_REVIEW", repository.transaction("RCY-BROCK").orElseThrow().status());

        // Data that cannot be read fails after the reward was reversed, so a later restore must not reverse it again.
        example.handle("join Gary 0");
        RecoverableTransaction gary = repository.transaction("RCY-GARY").orElseThrow();
        assertEquals(List.of("MANUAL_REVIEW", "ROLLED_BACK"), List.of(gary.status(), gary.rewardState()));
        // 4 is the balance from before the reward, 27 minus 23.
        assertEquals(new BigDecimal("4"), repository.points(uuid("Gary")));
    }
}
