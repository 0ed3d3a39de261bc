/*
 * Pairs a use count with a reward amount; empty() gives zero for both.
 */
package com.zenretec.model;

import java.math.BigDecimal;

public record DailyUsage(int count, BigDecimal reward) {
    public static DailyUsage empty() { return new DailyUsage(0, BigDecimal.ZERO); }
}
