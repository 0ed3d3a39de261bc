/*
 * Prices a PokemonSnapshot offered for recycling and returns either a denial or a full payout
 * breakdown. quote runs validate's protection and species-list checks first, then the per-species
 * rule. It then builds a base value from level, IV total and rarity multipliers and clamps it.
 * That value is scaled by the player's permission multiplier and any active event multiplier, and
 * tax is subtracted. Configuration, permissions and the active event are looked up on every call,
 * so the class holds nothing but its three collaborators.
 */
package com.zenretec.service;

import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecycleEventDefinition;
import com.zenretec.model.RecycleQuote;
import com.zenretec.model.SpeciesValueRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_3222;

public final class ValueCalculator {
    private final ConfigManager configs;
    private final PermissionService permissions;
    private final RecycleEventService events;

    public ValueCalculator(ConfigManager configs, PermissionService permissions, RecycleEventService events) {
        this.configs = configs;
        this.permissions = permissions;
        this.events = events;
    }

    /**
     * Denials return early, so a validate denial wins over a species-rule denial, and the species
     * checks only run once validate passes.
     */
    public RecycleQuote quote(class_3222 player, PokemonSnapshot pokemon) {
        String denialReason = validate(player, pokemon);
        if (denialReason != null) {
            return RecycleQuote.denied(denialReason);
        }

        ModConfig config = configs.config();
        ModConfig.Calculation calculation = config.calculation;
        // Rules are keyed by lowercased id, so any letter case reaches the same rule; with no
        // rule, only the global settings below apply.
        SpeciesValueRule speciesRule = configs.speciesValues().get(pokemon.speciesId().toLowerCase(Locale.ROOT));
        if (speciesRule != null && (!speciesRule.enabled || !speciesRule.recyclingAllowed)) {
            return RecycleQuote.denied(speciesRule.denialMessage);
        }
        if (speciesRule != null && !permissions.has(player, speciesRule.requiredPermission)) {
            return RecycleQuote.denied(speciesRule.denialMessage);
        }

        BigDecimal baseValue;
        // A fixed value replaces the whole formula, so no rarity multiplier touches it; only the
        // clamps still do.
        if (speciesRule != null && speciesRule.fixedValue != null) {
            baseValue = speciesRule.fixedValue;
        } else {
            // Example: base 10, 0.5 per level and 0.1 per IV point give 10 + 20 + 12 = 42 for
            // level 40 and IV total 120.
            baseValue = calculation.baseValue
                    .add(calculation.valuePerLevel.multiply(BigDecimal.valueOf(pokemon.level())))
                    .add(calculation.valuePerIvPoint.multiply(BigDecimal.valueOf(pokemon.ivTotal())));
            if (speciesRule != null) {
                // The species bonus is added before the species multiplier, so the multiplier
                // scales it too: 42 plus 8, times 1.5, is 75.
                baseValue = baseValue.add(nz(speciesRule.baseValue)).multiply(nz(speciesRule.multiplier, BigDecimal.ONE));
            }
            // Rarity multipliers compound, so a shiny legendary with multipliers 2 and 3 is worth
            // six times its base.
            if (pokemon.shiny()) {
                baseValue = baseValue.multiply(calculation.shinyMultiplier);
            }
            if (pokemon.legendary()) {
                baseValue = baseValue.multiply(calculation.legendaryMultiplier);
            }
            if (pokemon.mythical()) {
                baseValue = baseValue.multiply(calculation.mythicalMultiplier);
            }
            if (pokemon.ultraBeast()) {
                baseValue = baseValue.multiply(calculation.ultraBeastMultiplier);
            }
            if (pokemon.paradox()) {
                baseValue = baseValue.multiply(calculation.paradoxMultiplier);
            }
        }

        // Species clamps run before the global ones, so a species maximum above the global maximum
        // still ends at the global maximum.
        if (speciesRule != null && speciesRule.minimumValue != null) {
            baseValue = baseValue.max(speciesRule.minimumValue);
        }
        if (speciesRule != null && speciesRule.maximumValue != null) {
            baseValue = baseValue.min(speciesRule.maximumValue);
        }
        // max runs before min, so if the global minimum exceeds the maximum the result is the
        // maximum.
        baseValue = baseValue.max(calculation.minimumValue).min(calculation.maximumValue);

        BigDecimal permissionMultiplier = permissionMultiplier(player);
        Optional<RecycleEventDefinition> active = events.active();
        BigDecimal eventMultiplier = active.map(event -> nz(event.multiplier, BigDecimal.ONE)).orElse(BigDecimal.ONE);
        // Multipliers act on the clamped base, so the payout can pass the global maximum: a base
        // of 100 with multipliers 1.5 and 2 grosses 300.
        BigDecimal grossPayout = baseValue.multiply(permissionMultiplier).multiply(eventMultiplier);
        BigDecimal tax = tax(player, grossPayout, active.orElse(null));
        BigDecimal finalPayout = grossPayout.subtract(tax).max(BigDecimal.ZERO);
        RoundingMode rounding = parseRounding(calculation.roundingMode);
        // With decimals disabled every figure is rounded to whole units; a negative configured
        // scale is treated as 0.
        int scale = config.economy.allowDecimals ? Math.max(0, calculation.scale) : 0;

        // Each figure is rounded on its own from its unrounded value, so the rounded final need
        // not equal rounded gross minus rounded tax; the event id is empty when no event is
        // active.
        return new RecycleQuote(
                baseValue.setScale(scale, rounding),
                grossPayout.setScale(scale, rounding),
                tax.setScale(scale, rounding),
                finalPayout.setScale(scale, rounding),
                permissionMultiplier,
                eventMultiplier,
                active.map(event -> event.id).orElse(""),
                true,
                ""
        );
    }

    /**
     * Returns the first matching denial key, or null when recycling is allowed; each protection
     * has its own bypass permission.
     */
    private String validate(class_3222 player, PokemonSnapshot pokemon) {
        ModConfig.Protections protections = configs.config().protections;
        ModConfig.Permissions perms = configs.config().permissions;
        if (protections.blockShiny && pokemon.shiny() && !permissions.has(player, perms.bypassShiny)) return "shiny_blocked";
        if (protections.blockLegendary && pokemon.legendary() && !permissions.has(player, perms.bypassLegendary)) return "legendary_blocked";
        if (protections.blockMythical && pokemon.mythical() && !permissions.has(player, perms.bypassMythical)) return "mythical_blocked";
        if (protections.blockUltraBeast && pokemon.ultraBeast() && !permissions.has(player, perms.bypassUltraBeast)) return "pokemon_not_allowed";
        if (protections.blockParadox && pokemon.paradox() && !permissions.has(player, perms.bypassParadox)) return "pokemon_not_allowed";
        if (protections.blockFavorite && pokemon.favorite() && !permissions.has(player, perms.bypassFavorite)) return "favorite_blocked";
        if (protections.blockHeldItems && pokemon.hasHeldItem() && !permissions.has(player, perms.bypassHeldItem)) return "held_item_blocked";

        String species = pokemon.speciesId().toLowerCase(Locale.ROOT);
        // Both sides are lowercased; an empty whitelist denies every species, and a list mode
        // other than WHITELIST or BLACKLIST skips both checks.
        if ("WHITELIST".equalsIgnoreCase(protections.listMode) && protections.whitelistedSpecies.stream()
                .map(value -> value.toLowerCase(Locale.ROOT)).noneMatch(species::equals)) {
            return "pokemon_not_allowed";
        }
        if ("BLACKLIST".equalsIgnoreCase(protections.listMode) && protections.blacklistedSpecies.stream()
                .map(value -> value.toLowerCase(Locale.ROOT)).anyMatch(species::equals)) {
            return "pokemon_not_allowed";
        }
        return null;
    }

    /**
     * Only permissions the player holds count, a null multiplier counts as 1, and no match yields
     * 1 whatever the stacking mode.
     */
    private BigDecimal permissionMultiplier(class_3222 player) {
        List<BigDecimal> matches = configs.config().multipliers.permissions.stream()
                .filter(entry -> permissions.has(player, entry.permission))
                .map(entry -> nz(entry.multiplier, BigDecimal.ONE))
                .toList();
        if (matches.isEmpty()) {
            return BigDecimal.ONE;
        }
        return switch (configs.config().multipliers.stacking.toUpperCase(Locale.ROOT)) {
            case "MULTIPLY_ALL" -> matches.stream().reduce(BigDecimal.ONE, BigDecimal::multiply);
            // Sums each bonus above 1: 1.5 and 1.2 give 1 + 0.5 + 0.2 = 1.7, where MULTIPLY_ALL
            // would give 1.8.
            case "ADD_ALL" -> BigDecimal.ONE.add(matches.stream().map(value -> value.subtract(BigDecimal.ONE)).reduce(BigDecimal.ZERO, BigDecimal::add));
            case "FIRST_MATCH" -> matches.getFirst();
            // Any other stacking value, unknown ones included, takes the largest match.
            default -> matches.stream().max(Comparator.naturalOrder()).orElse(BigDecimal.ONE);
        };
    }

    /**
     * An event override replaces the base rate, then each held tax permission can only lower it,
     * so the lowest applicable value wins.
     */
    private BigDecimal tax(class_3222 player, BigDecimal grossPayout, RecycleEventDefinition activeEvent) {
        ModConfig.Tax tax = configs.config().tax;
        if (!tax.enabled) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = activeEvent != null && activeEvent.taxOverride != null ? activeEvent.taxOverride : tax.value;
        for (ModConfig.TaxPermission entry : tax.permissions) {
            if (permissions.has(player, entry.permission)) {
                value = value.min(entry.value);
            }
        }
        // FIXED treats the value as an amount capped at the gross payout; otherwise it is a
        // percent, so 15 on 200 is 30, and dividing by 100 always terminates.
        return "FIXED".equalsIgnoreCase(tax.type) ? value.min(grossPayout) : grossPayout.multiply(value).divide(new BigDecimal("100"));
    }

    private BigDecimal nz(BigDecimal value) {
        return nz(value, BigDecimal.ZERO);
    }

    private BigDecimal nz(BigDecimal value, BigDecimal fallback) {
        return value == null ? fallback : value;
    }

    /**
     * An unknown or null mode name falls back to DOWN.
     */
    private RoundingMode parseRounding(String mode) {
        try {
            return RoundingMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return RoundingMode.DOWN;
        }
    }
}
