/*
 * Summary of a recycle run: success, count, total reward, transaction IDs and a message.
 */
package com.zenretec.model;

import java.math.BigDecimal;
import java.util.List;

public record RecycleResult(boolean success, int recycledCount, BigDecimal totalReward, List<String> transactionIds, String message) {
    /**
     * Zero count and reward, with an immutable empty ID list.
     */
    public static RecycleResult failure(String message) {
        return new RecycleResult(false, 0, BigDecimal.ZERO, List.of(), message);
    }
}
