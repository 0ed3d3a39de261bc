/*
 * Exercises the player's /recycle subcommands and the menus they open, checking both the lines
 * shown and the stored state behind them. These are language, history, top, points, limit and
 * protect. Recycles are completed with the same clicks each time: slot 0, then 49, then 11.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerCommandsTest extends ServerTestBase {
    @Test
    void languageIsStoredAndTextsFollowItWithFallbackForUnknownCodes() {
        // Tab completion offers every known language code.
        assertTrue(run("join Paulo 0", "tab /recycle language p").contains("suggestions → Paulo: en_us, pt_br, es_es"));
        assertTrue(run("/recycle language pt_br").contains("chat → Paulo: Idioma alterado para pt_br."));
        assertTrue(run("/recycle limit").contains("chat → Paulo: Diário: 0/30 | 0/10000"));
        // An unknown code is answered in English. Yet the stored choice stays pt_br, as the menu
        // item and the language lookup below show.
        assertTrue(run("/recycle language fr_fr").contains("chat → Paulo: Language changed to en_us."));
        List<String> shown = run("/recycle", "click 52");
        assertTrue(shown.contains("  [52] minecraft:writable_book Idioma: pt_br"), shown.toString());
        assertEquals("pt_br", mod().language().language(player("Paulo")));
    }

    @Test
    void historyListsTransactionsNewestFirstWithRewardStatusAndId() throws IOException {
        // A zero cooldown lets the second recycle follow the first at once.
        configure("protections.cooldownSeconds", 0);
        run("join Gary 0", "catch cobblemon:magikarp 6", "/recycle", "click 0", "click 49", "click 11");
        run("catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        String id = mod().repository().history(player("Gary").method_5667(), 1, 0).getFirst().transactionId();
        List<String> shown = run("/recycle history");
        assertTrue(shown.contains("menu → Gary: History"), shown.toString());
        // The newer level 5 recycle is row 0, and the older level 6 one is row 1. Each row ends
        // with its transaction id, so row 0 must end with the id that history returns first.
        assertTrue(shown.get(1).startsWith("  [0] minecraft:book Magikarp | cobblemon:magikarp | Level: 5 | IV: 0/186 | Reward: 23 | Status: Completed | "), shown.get(1));
        assertTrue(shown.get(1).endsWith(" | " + id), shown.get(1));
        assertTrue(shown.get(2).startsWith("  [1] minecraft:book Magikarp | cobblemon:magikarp | Level: 6 | "), shown.get(2));
    }

    @Test
    void rankingShowsTheWeeksTopPlayersByTotalReward() {
        run("join Red 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        run("join Blue 0", "catch cobblemon:eevee 5", "/recycle", "click 0", "click 49", "click 11");
        List<String> shown = run("/recycle top");
        // Blue's Eevee at 242 outranks Red's Magikarp at 23.
        assertEquals("  [0] minecraft:emerald #1 Blue | Recycled: 1 | Total value: 242 | Best: 242", shown.get(1));
        assertTrue(shown.stream().anyMatch(line -> line.endsWith(" Red | Recycled: 1 | Total value: 23 | Best: 23")), shown.toString());
    }

    @Test
    void pointsAndDailyLimitAreReported() {
        run("join Erika 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        assertTrue(run("/recycle points").contains("chat → Erika: Recycle Points: 23"));
        // The limit line shows the count against its limit and the value against its limit: one
        // recycle of 30, and 23 of 10000.
        assertTrue(run("/recycle limit").contains("chat → Erika: Daily: 1/30 | 23/10000"));
    }

    @Test
    void protectMarksAPartyPokemonThatIsThenRefusedUntilUnprotected() throws IOException {
        List<String> shown = run("join Sabrina 0", "catch cobblemon:magikarp 5", "/recycle protect 1");
        assertTrue(shown.contains("chat → Sabrina: Magikarp in party position 1 is now protected."), shown.toString());
        // Position 2 is refused because the party holds one Pokémon. Position 7 is refused
        // earlier, by the argument's range of 1 to 6.
        assertTrue(run("/recycle protect 2").contains("chat → Sabrina: Invalid party position. You currently have 1 Pokémon in the party."));
        assertTrue(run("/recycle protect 7").getFirst().startsWith("error → Sabrina: Integer must be between 1 and 6, found 7"));

        shown = run("/recycle", "click 0");
        assertTrue(shown.get(1).startsWith("  [0] minecraft:shield Magikarp") && shown.get(1).contains("| Protected Pokémon | This Pokémon is protected."), shown.get(1));
        // The protected Pokémon cannot be selected, so the confirm click has nothing to recycle. A
        // direct recycle call is refused with protected_blocked as well.
        assertTrue(run("click 49").contains("chat → Sabrina: Select at least one Pokémon."));
        assertTrue(mod().recycle().recycle(player("Sabrina"), List.of(mod().cobblemon().listPokemon(player("Sabrina"), true, false).getFirst().snapshot().uuid())).message().equals("protected_blocked"));

        // After unprotecting, the same clicks complete the recycle, and it counts toward today's
        // usage.
        run("/recycle unprotect 1", "/recycle", "click 0", "click 49", "click 11");
        assertEquals(1, mod().recycle().usage(player("Sabrina")).count());
        assertTrue(Files.readString(gameDir.resolve("config/zenretec/logs/transactions.log")).contains("COMPLETED transaction="));
    }
}
