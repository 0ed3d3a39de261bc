/*
 * Registers two RecycleListener instances through ZenreTecApi and recycles twice: once through the
 * menu and once by a direct call. This checks that beforeRecycle can veto a recycle and that
 * afterRecycle hears only completed ones. Quotes and balances are read through the same API.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretec.api.RecycleListener;
import com.zenretec.api.ZenreTecApi;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecycleQuote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class ApiTest extends ServerTestBase {
    @Test
    void listenersCanVetoAndHearCompletedRecyclesWhileQuotesAndPointsAreReadable() {
        List<String> heard = new ArrayList<>();
        ZenreTecApi.registerListener(new RecycleListener() {
            @Override
            public boolean beforeRecycle(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote) {
                // Vetoes every Magikarp and lets any other species through.
                return !pokemon.speciesId().equals("cobblemon:magikarp");
            }

            @Override
            public void afterRecycle(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
                heard.add(pokemon.displayName() + " " + quote.finalValue() + " " + transactionId);
            }
        });
        // A listener failing after the commit leaves the recycle done.
        ZenreTecApi.registerListener(new RecycleListener() {
            @Override
            public void afterRecycle(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
                throw new IllegalStateException("listener offline");
            }
        });
        List<String> shown = run("join Ash 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        // The veto turns the menu recycle into a failure message, and no afterRecycle call is made
        // for it.
        assertTrue(shown.contains("chat → Ash: The transaction could not be completed."), shown.toString());
        assertTrue(heard.isEmpty());

        run("catch cobblemon:eevee 5");
        // The vetoed Magikarp is still in the party, so the new Eevee is the second entry.
        PokemonSnapshot eevee = mod().cobblemon().listPokemon(player("Ash"), true, false).get(1).snapshot();
        assertEquals(new BigDecimal("242"), ZenreTecApi.quote(player("Ash"), eevee).finalValue());
        mod().recycle().recycle(player("Ash"), List.of(eevee.uuid()));
        String id = mod().repository().history(player("Ash").method_5667(), 1, 0).getFirst().transactionId();
        assertEquals(List.of("Eevee 242 " + id), heard);
        // A balance of 242 shows that the listener throwing after the commit did not reverse the
        // reward.
        assertEquals(new BigDecimal("242"), ZenreTecApi.points(player("Ash")));
    }
}
