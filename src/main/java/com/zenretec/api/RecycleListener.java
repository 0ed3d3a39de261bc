/*
 * Optional hooks around a recycle: beforeRecycle returns true unless overridden, and afterRecycle
 * also receives the transaction id, so implementers override only what they need.
 */
package com.zenretec.api;

import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecycleQuote;

public interface RecycleListener {
    default boolean beforeRecycle(net.minecraft.class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote) {
        return true;
    }

    default void afterRecycle(
            net.minecraft.class_3222 player,
            PokemonSnapshot pokemon,
            RecycleQuote quote,
            String transactionId
    ) {
    }
}
