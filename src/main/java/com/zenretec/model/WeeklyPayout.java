/*
 * Payout state for one ranked player in a given week, with commands executed, any failure reason
 * and last update time.
 */
package com.zenretec.model;

import java.time.Instant;
import java.util.UUID;

public record WeeklyPayout(
        String weekKey,
        int position,
        UUID playerUuid,
        String playerName,
        String status,
        int commandsExecuted,
        String failureReason,
        Instant updatedAt
) {}
