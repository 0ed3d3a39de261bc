/*
 * Holds one transaction row: the player, the Pokémon's identity, level, shiny flag and IV total,
 * the gross, tax and final amounts, a status and a creation time.
 */
package com.zenretec.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record HistoryEntry(
        String transactionId,
        UUID playerUuid,
        String playerName,
        UUID pokemonUuid,
        String speciesId,
        String pokemonName,
        int level,
        boolean shiny,
        int ivTotal,
        BigDecimal grossValue,
        BigDecimal taxValue,
        BigDecimal finalValue,
        String status,
        Instant createdAt
) {}
