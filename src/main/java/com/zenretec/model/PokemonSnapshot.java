/*
 * Immutable set of a Pokémon's identity, level, rarity and state flags, IV total and percentage,
 * and form, nature, ability, ball and scale details.
 */
package com.zenretec.model;

import java.util.UUID;

public record PokemonSnapshot(
        UUID uuid,
        String speciesId,
        String displayName,
        int level,
        boolean shiny,
        boolean legendary,
        boolean mythical,
        boolean ultraBeast,
        boolean paradox,
        boolean favorite,
        boolean hasHeldItem,
        int ivTotal,
        double ivPercentage,
        String form,
        String nature,
        String ability,
        String ball,
        double scale
) {
    /**
     * Fallback for a given UUID: level 1, every flag false, zero IVs, placeholder text fields and
     * a scale of 1.0.
     */
    public static PokemonSnapshot unknown(UUID uuid) {
        return new PokemonSnapshot(uuid, "cobblemon:unknown", "Unknown Pokémon", 1, false, false, false, false, false, false, false,
                0, 0.0, "standard", "unknown", "unknown", "unknown", 1.0D);
    }
}
