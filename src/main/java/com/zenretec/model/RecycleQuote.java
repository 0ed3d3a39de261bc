/*
 * Immutable price breakdown from base through gross, tax and final value, with both multipliers,
 * any active event name, and whether the quote is allowed.
 */
package com.zenretec.model;

import java.math.BigDecimal;

public record RecycleQuote(
        BigDecimal baseValue,
        BigDecimal grossValue,
        BigDecimal taxValue,
        BigDecimal finalValue,
        BigDecimal permissionMultiplier,
        BigDecimal eventMultiplier,
        String activeEvent,
        boolean allowed,
        String denialReason
) {
    /**
     * All amounts are zero and both multipliers one, with no event name and the given reason.
     */
    public static RecycleQuote denied(String reason) {
        return new RecycleQuote(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE, "", false, reason);
    }
}
