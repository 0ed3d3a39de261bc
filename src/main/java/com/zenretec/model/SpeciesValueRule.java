/*
 * Mutable per-species pricing settings: an optional fixed value, a base value and multiplier,
 * optional minimum and maximum, a required permission and a denial message key.
 */
package com.zenretec.model;

import java.math.BigDecimal;

public final class SpeciesValueRule {
    public String species = "cobblemon:unknown";
    public boolean enabled = true;
    public boolean recyclingAllowed = true;
    /**
     * Null by default, as are minimumValue and maximumValue, while baseValue and multiplier start
     * at zero and one.
     */
    public BigDecimal fixedValue;
    public BigDecimal baseValue = BigDecimal.ZERO;
    public BigDecimal multiplier = BigDecimal.ONE;
    public BigDecimal minimumValue;
    public BigDecimal maximumValue;
    public String requiredPermission = "";
    public String denialMessage = "pokemon_not_allowed";
}
