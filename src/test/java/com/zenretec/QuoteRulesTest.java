/*
 * Calls the value calculator directly on built snapshots and checks the base, gross, tax and final
 * values and the denial reasons. Each test edits config fields in memory, and @AfterEach stops any
 * event and reloads, so the next test starts from the file defaults. The numbers assume the
 * default 5 percent tax.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenretec.config.ModConfig;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecycleQuote;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The quote rules of ValueCalculator, on config values set the way a reload would leave them. */
class QuoteRulesTest extends ServerTestBase {
    private static ModConfig config() {
        return mod().configManager().config();
    }

    /** flags: shiny, legendary, mythical, ultraBeast, paradox, favorite, heldItem */
    private static PokemonSnapshot pokemon(String species, int level, int ivs, boolean... flags) {
        // Missing flags are padded with false up to seven. The IV percent is ivs divided by 1.86,
        // so 186 gives 100.
        boolean[] f = Arrays.copyOf(flags, 7);
        return new PokemonSnapshot(UUID.randomUUID(), species, "P", level, f[0], f[1], f[2], f[3], f[4], f[5], f[6], ivs, ivs / 1.86, "standard", "n", "a", "b", 1.0);
    }

    private static RecycleQuote quote(String player, PokemonSnapshot pokemon) {
        return mod().calculator().quote(player(player), pokemon);
    }

    /**
     * Collects the four values in quote order for one-line comparison. toPlainString keeps the
     * scale, so "25" and "25.00" differ.
     */
    private static List<String> values(RecycleQuote quote) {
        return List.of(quote.baseValue().toPlainString(), quote.grossValue().toPlainString(), quote.taxValue().toPlainString(), quote.finalValue().toPlainString());
    }

    @AfterEach
    void reloadDefaults() {
        run("console recycleadmin event stop", "console recycleadmin reload");
    }

    @Test
    void speciesValuesRarityMultipliersAndClamps() throws IOException {
        // The bypass nodes let the shiny and legendary flags through, so these quotes are priced
        // instead of denied.
        run("join Ash 0", "grant zenretec.bypass.shiny", "grant zenretec.bypass.legendary");
        // The tax is 5 percent of 25, or 1.25, shown as 1. The final value is 25 minus 1.25 =
        // 23.75, shown as 23, not 25 minus 1. Eevee works the same way: a tax of 18.75 shown as
        // 18, and 356.25 shown as 356.
        assertEquals(List.of("25", "25", "1", "23"), values(quote("Ash", pokemon("cobblemon:magikarp", 50, 186, true))));
        assertEquals(List.of("375", "375", "18", "356"), values(quote("Ash", pokemon("cobblemon:eevee", 20, 100))));
        assertEquals(List.of("4500", "4500", "225", "4275"), values(quote("Ash", pokemon("cobblemon:zapdos", 10, 0, true, true))));
        assertEquals(List.of("100000", "100000", "5000", "95000"), values(quote("Ash", pokemon("cobblemon:mew", 100, 186, true, true, false, true, true))));

        Files.writeString(gameDir.resolve("config/zenretec/species/clamps.json"),
                "[{\"species\":\"cobblemon:pidgey\",\"minimumValue\":40},{\"species\":\"cobblemon:onix\",\"fixedValue\":500,\"maximumValue\":100},"
                        + "{\"species\":\"cobblemon:ditto\",\"recyclingAllowed\":false,\"denialMessage\":\"ditto_kept\"},"
                        + "{\"species\":\"cobblemon:abra\",\"requiredPermission\":\"zenretec.species.abra\"}]");
        run("console recycleadmin reload");
        // minimumValue raises Pidgey's base to 40, and Onix's fixedValue of 500 is still capped by
        // its maximumValue of 100.
        assertEquals("40", quote("Ash", pokemon("cobblemon:pidgey", 1, 0)).baseValue().toPlainString());
        assertEquals("100", quote("Ash", pokemon("cobblemon:onix", 1, 0)).baseValue().toPlainString());
        // A species rule can deny with its own message, or require a permission node that Ash
        // lacks.
        assertEquals("ditto_kept", quote("Ash", pokemon("cobblemon:ditto", 1, 0)).denialReason());
        assertEquals("pokemon_not_allowed", quote("Ash", pokemon("cobblemon:abra", 1, 0)).denialReason());
        config().calculation.baseValue = BigDecimal.ZERO;
        config().calculation.valuePerLevel = BigDecimal.ZERO;
        // With both the base value and the per-level value at zero, the base still comes out as 1.
        assertEquals("1", quote("Ash", pokemon("cobblemon:rattata", 1, 0)).baseValue().toPlainString());
    }

    @Test
    void permissionMultipliersStackByTheConfiguredMode() {
        run("join Vip 0", "grant zenretec.multiplier.vip", "grant zenretec.multiplier.mvp");
        PokemonSnapshot magikarp = pokemon("cobblemon:magikarp", 5, 0);
        // With granted multipliers of 1.25 and 1.50: HIGHEST_ONLY keeps 1.50, MULTIPLY_ALL gives
        // 1.25 × 1.50 = 1.8750, ADD_ALL adds both bonuses to 1 for 1.75, and FIRST_MATCH takes
        // 1.25.
        for (String[] mode : new String[][]{{"HIGHEST_ONLY", "1.50"}, {"MULTIPLY_ALL", "1.8750"}, {"ADD_ALL", "1.75"}, {"FIRST_MATCH", "1.25"}}) {
            config().multipliers.stacking = mode[0];
            assertEquals(mode[1], quote("Vip", magikarp).permissionMultiplier().toPlainString(), mode[0]);
        }
    }

    @Test
    void taxIsAFixedAmountOrOff() {
        run("join Tax 0");
        PokemonSnapshot magikarp = pokemon("cobblemon:magikarp", 5, 0);
        config().tax.type = "FIXED";
        config().tax.value = new BigDecimal("30");
        // A fixed tax of 30 exceeds the gross of 25, so the tax is capped at 25 and the final
        // value at 0.
        assertEquals(List.of("25", "25", "25", "0"), values(quote("Tax", magikarp)));
        config().tax.enabled = false;
        assertEquals("0", quote("Tax", magikarp).taxValue().toPlainString());
    }

    @Test
    void roundingKeepsDecimalsOnlyWhenAllowed() {
        run("join Round 0");
        PokemonSnapshot magikarp = pokemon("cobblemon:magikarp", 5, 0);
        config().economy.allowDecimals = true;
        // With decimals allowed, the same quote keeps two places: a tax of 1.25 and a final value
        // of 23.75.
        assertEquals(List.of("25.00", "25.00", "1.25", "23.75"), values(quote("Round", magikarp)));
    }

    @Test
    void eachProtectionDeniesWithItsReason() {
        run("join Guard 0");
        ModConfig.Protections protections = config().protections;
        protections.blockUltraBeast = true;
        protections.blockParadox = true;
        protections.blockFavorite = true;
        // Guard has no bypass nodes, so the default settings deny shiny, legendary and mythical
        // Pokémon, and also those holding an item.
        assertEquals("shiny_blocked", quote("Guard", pokemon("cobblemon:a", 1, 0, true)).denialReason());
        assertEquals("legendary_blocked", quote("Guard", pokemon("cobblemon:a", 1, 0, false, true)).denialReason());
        assertEquals("mythical_blocked", quote("Guard", pokemon("cobblemon:a", 1, 0, false, false, true)).denialReason());
        // The Ultra Beast and paradox denials share the generic pokemon_not_allowed reason.
        assertEquals("pokemon_not_allowed", quote("Guard", pokemon("cobblemon:a", 1, 0, false, false, false, true)).denialReason());
        assertEquals("pokemon_not_allowed", quote("Guard", pokemon("cobblemon:a", 1, 0, false, false, false, false, true)).denialReason());
        assertEquals("favorite_blocked", quote("Guard", pokemon("cobblemon:a", 1, 0, false, false, false, false, false, true)).denialReason());
        assertEquals("held_item_blocked", quote("Guard", pokemon("cobblemon:a", 1, 0, false, false, false, false, false, false, true)).denialReason());
        protections.blacklistedSpecies.add("cobblemon:a");
        assertEquals("pokemon_not_allowed", quote("Guard", pokemon("cobblemon:a", 1, 0)).denialReason());
        // In WHITELIST mode, a species missing from the list is denied and a listed one is
        // allowed.
        protections.listMode = "WHITELIST";
        protections.whitelistedSpecies.add("cobblemon:b");
        assertEquals("pokemon_not_allowed", quote("Guard", pokemon("cobblemon:c", 1, 0)).denialReason());
        assertEquals(true, quote("Guard", pokemon("cobblemon:b", 1, 0)).allowed());
    }
}
