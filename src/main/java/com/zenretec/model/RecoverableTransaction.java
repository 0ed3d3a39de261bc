/*
 * Carries what is stored for a transaction that may need restoring: the Pokémon data string and
 * storage source, the final value, the reward state and failure reason, the economy mode and
 * internal balance before, the external command count, and the saved reward and rollback command
 * data.
 */
package com.zenretec.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record RecoverableTransaction(
        String transactionId,
        UUID playerUuid,
        String playerName,
        UUID pokemonUuid,
        String speciesId,
        String pokemonName,
        String pokemonData,
        String storageSource,
        BigDecimal finalValue,
        String status,
        String rewardState,
        String failureReason,
        String economyMode,
        BigDecimal internalBalanceBefore,
        int externalCommandsExecuted,
        boolean rewardContextSaved,
        String rewardCommandsData,
        String rollbackCommandsData,
        Instant restoredAt,
        Instant createdAt
) {}
