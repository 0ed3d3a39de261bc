/*
 * Static entry point for other mods, holding a listener list and forwarding quote and point
 * lookups to services in the shared context.
 */
package com.zenretec.api;

import com.zenretec.ZenreTecMod;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecycleQuote;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZenreTecApi {
    /**
     * Copy-on-write so registering or removing listeners is safe while another thread iterates;
     * duplicates are kept, and remove drops one occurrence.
     */
    private static final List<RecycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ZenreTecApi() {
    }

    public static void registerListener(RecycleListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterListener(RecycleListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Fails with IllegalStateException if called before initialization, because context() throws
     * then.
     */
    public static RecycleQuote quote(net.minecraft.class_3222 player, PokemonSnapshot pokemon) {
        return ZenreTecMod.context().calculator().quote(player, pokemon);
    }

    public static BigDecimal points(net.minecraft.class_3222 player) {
        return ZenreTecMod.context().repository().points(player.method_5667());
    }

    public static List<RecycleListener> listeners() {
        // Returns an unmodifiable snapshot; listeners registered afterwards do not appear in it.
        return List.copyOf(LISTENERS);
    }
}
