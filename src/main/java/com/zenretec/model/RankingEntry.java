/*
 * One ranked player row with its position, recycle count, and total and best reward.
 */
package com.zenretec.model;

import java.math.BigDecimal;
import java.util.UUID;

public record RankingEntry(int position, UUID playerUuid, String playerName, int recycleCount, BigDecimal totalReward, BigDecimal bestReward) {}
