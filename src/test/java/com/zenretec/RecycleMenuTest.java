/*
 * Drives the recycle menu end to end by feeding typed commands and clicks to the shared test
 * server and matching the text lines it prints for each slot. Pokémon fill the first slots, and
 * the bottom row from slot 45 holds navigation and buttons. Clicking slot 49 opens a confirmation
 * screen whose slot 11 confirms. All tests in the class share one game folder, database and
 * config, so each joins its own player, and a test that changes config sets the default back at
 * its end.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretec.model.HistoryEntry;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecycleMenuTest extends ServerTestBase {
    @Test
    void menuShowsPartyAndPcWithValuesReasonsAndButtons() {
        // The party Magikarp gets IVs of 60, while the shiny Eevee is sent to the PC, so one menu
        // shows both sources and a blocked entry.
        List<String> shown = run("join Misty 0", "catch cobblemon:magikarp 10 ivs=60", "catch cobblemon:eevee 20 shiny pc", "/recycle");
        String menu = String.join("\n", shown);
        assertTrue(menu.contains("[0] minecraft:paper Magikarp | cobblemon:magikarp | Level: 10 | IV: 60/186 | Source: Party | Gross value: 25 | Tax: -1 | Value: 23 | Click to select"), menu);
        // A blocked Pokémon shows its reason where a selectable one shows "Click to select", and
        // it is drawn with a different icon.
        assertTrue(menu.contains("[1] minecraft:nether_star ✨ Eevee | cobblemon:eevee | Level: 20 | IV: 0/186 | Source: PC | Shiny Pokémon recycling is blocked."), menu);
        for (String button : List.of("[46] minecraft:book History", "[47] minecraft:gold_ingot Recycle Points: 0", "[48] minecraft:clock Daily: 0/30 | 0/10000",
                "[49] minecraft:lime_concrete Confirm recycling | Selected: 0 | Total: 0", "[50] minecraft:emerald Weekly ranking",
                "[51] minecraft:experience_bottle No active event", "[52] minecraft:writable_book Language: en_us")) {
            assertTrue(menu.contains(button), button);
        }
    }

    @Test
    void confirmedSelectionIsRecycledPaidRecordedAndCounted() {
        // Slots 0 and 1 select both Magikarp, and slot 49 opens the confirmation screen rather
        // than recycling at once.
        List<String> shown = run("join Brock 0", "catch cobblemon:magikarp 10", "catch cobblemon:magikarp 12", "/recycle", "click 0", "click 1", "click 49");
        assertTrue(shown.contains("menu → Brock: Confirm recycling"), shown.toString());
        // The confirmation screen totals the selection: two values of 25 give 50 gross, 2 tax and
        // 46 final.
        assertTrue(shown.contains("  [11] minecraft:lime_concrete Confirm recycling | Pokémon: 2 | Gross value: 50 | Tax: -2 | Final value: 46"), shown.toString());

        // Only this second click on slot 11 of the confirmation screen performs the recycle.
        shown = run("click 11");
        assertTrue(shown.contains("chat → Brock: Recycled 2 Pokémon and received 46."), shown.toString());
        assertTrue(mod().cobblemon().listPokemon(player("Brock"), true, true).isEmpty());
        assertEquals(new BigDecimal("46"), mod().repository().points(player("Brock").method_5667()));
        // One history entry is written per Pokémon, so two recycled give two COMPLETED rows.
        List<HistoryEntry> history = mod().repository().history(player("Brock").method_5667(), 10, 0);
        assertEquals(List.of("COMPLETED", "COMPLETED"), history.stream().map(HistoryEntry::status).toList());
        assertEquals(2, mod().recycle().usage(player("Brock")).count());
        // The weekly ranking is keyed by the service's current week key, and this player is first
        // with the whole 46.
        assertEquals(new BigDecimal("46"), mod().repository().ranking(mod().recycle().weekKey(), 10).getFirst().totalReward());
    }

    @Test
    void rarePokemonNeedsASecondConfirmationAndCancelKeepsTheSelection() {
        // The bypass permission lets the legendary be selected; slot 49 then shows the rare
        // warning instead of the confirmation.
        run("join Lance 0", "grant zenretec.bypass.legendary", "catch cobblemon:mewtwo 70 legendary", "/recycle", "click 0", "click 49");
        // Slot 15 on the warning backs out to the main menu, and the selection of one is kept.
        List<String> shown = run("click 15");
        assertTrue(shown.contains("  [49] minecraft:lime_concrete Confirm recycling | Selected: 1 | Total: 2137"), shown.toString());

        shown = run("click 49");
        assertTrue(shown.contains("menu → Lance: Rare Pokémon warning"), shown.toString());
        shown = run("click 11");
        assertTrue(shown.contains("menu → Lance: Confirm recycling"), shown.toString());
        // After the warning the confirm button changes to a red "Confirm permanently" one.
        assertTrue(String.join("\n", shown).contains("[11] minecraft:red_concrete Confirm permanently"), shown.toString());
        shown = run("click 11");
        assertTrue(shown.contains("chat → Lance: Recycled 1 Pokémon and received 2137."), shown.toString());
    }

    @Test
    void pagesHoldTheConfiguredNumberOfPokemon() throws IOException {
        // With 9 per page, ten Magikarp need two pages: slots 0 to 8 on the first, nothing at slot
        // 9, and the tenth on page two.
        configure("menu.pokemonPerPage", 9);
        run("join Gold 0");
        for (int level = 1; level <= 10; level++) {
            run("catch cobblemon:magikarp " + level);
        }
        List<String> shown = run("/recycle");
        assertTrue(shown.contains("  [53] minecraft:arrow Next page") && shown.stream().noneMatch(line -> line.startsWith("  [9] ")), shown.toString());
        shown = run("click 53");
        // Index 0 of the output is the menu's title line, so index 1 is the first slot of page
        // two, the level 10 Magikarp caught last.
        assertTrue(shown.get(1).startsWith("  [0] minecraft:paper Magikarp | cobblemon:magikarp | Level: 10 "), shown.toString());
        assertTrue(shown.contains("  [45] minecraft:arrow Previous page"), shown.toString());
        // The page size is set back to 45 because the config file is shared by the other tests in
        // the class.
        configure("menu.pokemonPerPage", 45);
    }
}
