/*
 * Repairs a deserialized ModConfig in place so that fields the JSON left out, set to null or left
 * blank fall back to defaults. normalize first gives each null section a fresh instance, then runs
 * a normalizer for most sections. Each of these builds its own default instance of the section and
 * copies defaults field by field through text, decimal and icon. List fields are made non-null,
 * null entries are removed, and each remaining entry's fields get neutral values. Only missing or
 * blank values are replaced: numbers and text values are not checked against any range or set.
 */
package com.zenretec.config;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class ConfigNormalizer {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private ConfigNormalizer() {
    }

    public static ModConfig normalize(ModConfig config) {
        ModConfig defaults = new ModConfig();
        // A null input returns a brand-new default instance, so callers never get null back.
        if (config == null) {
            return defaults;
        }
        // text treats blank as missing, so a version of "  " becomes the default version.
        config.version = text(config.version, defaults.version);
        config.defaultLanguage = text(config.defaultLanguage, defaults.defaultLanguage);
        config.timezone = text(config.timezone, defaults.timezone);

        // Sections are created before the passes below, which dereference them without null
        // checks.
        if (config.economy == null) config.economy = new ModConfig.Economy();
        if (config.calculation == null) config.calculation = new ModConfig.Calculation();
        if (config.tax == null) config.tax = new ModConfig.Tax();
        if (config.dailyLimits == null) config.dailyLimits = new ModConfig.DailyLimits();
        if (config.protections == null) config.protections = new ModConfig.Protections();
        if (config.multipliers == null) config.multipliers = new ModConfig.Multipliers();
        if (config.ranking == null) config.ranking = new ModConfig.Ranking();
        if (config.menu == null) config.menu = new ModConfig.Menu();
        if (config.permissions == null) config.permissions = new ModConfig.Permissions();
        // transactions and audit are only created when absent; no pass below touches their fields,
        // so they keep whatever was read.
        if (config.transactions == null) config.transactions = new ModConfig.Transactions();
        if (config.webhook == null) config.webhook = new ModConfig.Webhook();
        if (config.audit == null) config.audit = new ModConfig.Audit();

        // Each pass mutates its section in place and takes its defaults from a freshly constructed
        // section object.
        normalizeEconomy(config.economy);
        normalizeCalculation(config.calculation);
        normalizeTax(config.tax);
        normalizeLimits(config.dailyLimits);
        normalizeProtections(config.protections);
        normalizeMultipliers(config.multipliers);
        normalizeRanking(config.ranking);
        normalizeMenu(config.menu);
        normalizePermissions(config.permissions);
        normalizeWebhook(config.webhook);
        return config;
    }

    private static void normalizeEconomy(ModConfig.Economy value) {
        ModConfig.Economy d = new ModConfig.Economy();
        value.mode = text(value.mode, d.mode);
        value.pointsName = text(value.pointsName, d.pointsName);
        value.pointsShortName = text(value.pointsShortName, d.pointsShortName);
        // decimal replaces only null, so a maximumBalance of 0 from the file stays 0.
        value.maximumBalance = decimal(value.maximumBalance, d.maximumBalance);
        // Command lists get empty lists, not default contents, so a missing key means no commands.
        if (value.rewardCommands == null) value.rewardCommands = new ArrayList<>();
        if (value.rollbackCommands == null) value.rollbackCommands = new ArrayList<>();
    }

    private static void normalizeCalculation(ModConfig.Calculation value) {
        ModConfig.Calculation d = new ModConfig.Calculation();
        // Each numeric field falls back on its own; for example, a file giving only baseValue
        // keeps that value and takes every other number from the defaults.
        value.baseValue = decimal(value.baseValue, d.baseValue);
        value.valuePerLevel = decimal(value.valuePerLevel, d.valuePerLevel);
        value.valuePerIvPoint = decimal(value.valuePerIvPoint, d.valuePerIvPoint);
        value.shinyMultiplier = decimal(value.shinyMultiplier, d.shinyMultiplier);
        value.legendaryMultiplier = decimal(value.legendaryMultiplier, d.legendaryMultiplier);
        value.mythicalMultiplier = decimal(value.mythicalMultiplier, d.mythicalMultiplier);
        value.ultraBeastMultiplier = decimal(value.ultraBeastMultiplier, d.ultraBeastMultiplier);
        value.paradoxMultiplier = decimal(value.paradoxMultiplier, d.paradoxMultiplier);
        value.minimumValue = decimal(value.minimumValue, d.minimumValue);
        value.maximumValue = decimal(value.maximumValue, d.maximumValue);
        // roundingMode stays a free string; it is not checked against any set of modes here.
        value.roundingMode = text(value.roundingMode, d.roundingMode);
    }

    private static void normalizeTax(ModConfig.Tax value) {
        ModConfig.Tax d = new ModConfig.Tax();
        value.type = text(value.type, d.type);
        value.value = decimal(value.value, d.value);
        if (value.permissions == null) value.permissions = new ArrayList<>();
        // Null array elements, such as a stray null in the JSON list, are dropped before the loop,
        // which would otherwise throw a NullPointerException on entry.permission.
        value.permissions.removeIf(entry -> entry == null);
        value.permissions.forEach(entry -> {
            // A blank permission becomes the empty string, and a missing tax value becomes zero.
            entry.permission = text(entry.permission, "");
            entry.value = decimal(entry.value, BigDecimal.ZERO);
        });
    }

    private static void normalizeLimits(ModConfig.DailyLimits value) {
        ModConfig.DailyLimits d = new ModConfig.DailyLimits();
        value.maximumReward = decimal(value.maximumReward, d.maximumReward);
        if (value.permissions == null) value.permissions = new ArrayList<>();
        value.permissions.removeIf(entry -> entry == null);
        value.permissions.forEach(entry -> {
            entry.permission = text(entry.permission, "");
            // A limit entry with no maximumReward gets zero, not the section's default maximum.
            entry.maximumReward = decimal(entry.maximumReward, BigDecimal.ZERO);
        });
    }

    private static void normalizeProtections(ModConfig.Protections value) {
        ModConfig.Protections d = new ModConfig.Protections();
        value.listMode = text(value.listMode, d.listMode);
        if (value.blacklistedSpecies == null) value.blacklistedSpecies = new ArrayList<>();
        if (value.whitelistedSpecies == null) value.whitelistedSpecies = new ArrayList<>();
        // Both species lists drop null and blank names; the remaining names keep their case and
        // spacing.
        value.blacklistedSpecies.removeIf(item -> item == null || item.isBlank());
        value.whitelistedSpecies.removeIf(item -> item == null || item.isBlank());
    }

    private static void normalizeMultipliers(ModConfig.Multipliers value) {
        ModConfig.Multipliers d = new ModConfig.Multipliers();
        value.stacking = text(value.stacking, d.stacking);
        if (value.permissions == null) value.permissions = new ArrayList<>();
        value.permissions.removeIf(entry -> entry == null);
        value.permissions.forEach(entry -> {
            entry.permission = text(entry.permission, "");
            // A permission multiplier with no value gets one, not the starter file's numbers.
            entry.multiplier = decimal(entry.multiplier, BigDecimal.ONE);
        });
    }

    private static void normalizeRanking(ModConfig.Ranking value) {
        ModConfig.Ranking d = new ModConfig.Ranking();
        value.resetDay = text(value.resetDay, d.resetDay);
        value.broadcastMessage = text(value.broadcastMessage, d.broadcastMessage);
        if (value.rewards == null) value.rewards = new ArrayList<>();
        value.rewards.removeIf(entry -> entry == null);
        value.rewards.forEach(entry -> {
            // Reward entries keep their other fields; only a null commands list is replaced with
            // an empty one.
            if (entry.commands == null) entry.commands = new ArrayList<>();
        });
    }

    private static void normalizeMenu(ModConfig.Menu value) {
        ModConfig.Menu d = new ModConfig.Menu();
        value.title = text(value.title, d.title);
        // icon swaps a missing icon for the whole default icon object and otherwise repairs only
        // its material.
        value.normalPokemonIcon = icon(value.normalPokemonIcon, d.normalPokemonIcon);
        value.selectedPokemonIcon = icon(value.selectedPokemonIcon, d.selectedPokemonIcon);
        value.shinyPokemonIcon = icon(value.shinyPokemonIcon, d.shinyPokemonIcon);
        value.protectedPokemonIcon = icon(value.protectedPokemonIcon, d.protectedPokemonIcon);
        value.previousPageIcon = icon(value.previousPageIcon, d.previousPageIcon);
        value.nextPageIcon = icon(value.nextPageIcon, d.nextPageIcon);
        value.historyIcon = icon(value.historyIcon, d.historyIcon);
        value.pointsIcon = icon(value.pointsIcon, d.pointsIcon);
        value.limitIcon = icon(value.limitIcon, d.limitIcon);
        value.confirmIcon = icon(value.confirmIcon, d.confirmIcon);
        value.rareConfirmIcon = icon(value.rareConfirmIcon, d.rareConfirmIcon);
        value.rankingIcon = icon(value.rankingIcon, d.rankingIcon);
        value.eventIcon = icon(value.eventIcon, d.eventIcon);
        value.languageIcon = icon(value.languageIcon, d.languageIcon);
        value.cancelIcon = icon(value.cancelIcon, d.cancelIcon);
        value.backIcon = icon(value.backIcon, d.backIcon);
        value.fillerIcon = icon(value.fillerIcon, d.fillerIcon);
    }

    private static void normalizePermissions(ModConfig.Permissions value) {
        ModConfig.Permissions d = new ModConfig.Permissions();
        // Each node falls back when blank, so clearing a node to an empty string restores its
        // default instead of storing the empty string.
        value.use = text(value.use, d.use);
        value.history = text(value.history, d.history);
        value.ranking = text(value.ranking, d.ranking);
        value.points = text(value.points, d.points);
        value.limit = text(value.limit, d.limit);
        value.language = text(value.language, d.language);
        value.bypassShiny = text(value.bypassShiny, d.bypassShiny);
        value.bypassLegendary = text(value.bypassLegendary, d.bypassLegendary);
        value.bypassMythical = text(value.bypassMythical, d.bypassMythical);
        value.bypassUltraBeast = text(value.bypassUltraBeast, d.bypassUltraBeast);
        value.bypassParadox = text(value.bypassParadox, d.bypassParadox);
        value.bypassProtected = text(value.bypassProtected, d.bypassProtected);
        value.bypassFavorite = text(value.bypassFavorite, d.bypassFavorite);
        value.bypassHeldItem = text(value.bypassHeldItem, d.bypassHeldItem);
        value.admin = text(value.admin, d.admin);
    }

    private static void normalizeWebhook(ModConfig.Webhook value) {
        ModConfig.Webhook d = new ModConfig.Webhook();
        // Unlike text, url is replaced only when null, so an empty or blank url from the file is
        // kept as it is.
        if (value.url == null) value.url = d.url;
        value.username = text(value.username, d.username);
    }

    private static ModConfig.Icon icon(ModConfig.Icon value, ModConfig.Icon defaults) {
        if (value == null) {
            // The default icon object is returned as is, without copying.
            return defaults;
        }
        value.material = text(value.material, defaults.material);
        return value;
    }

    private static String text(String value, String fallback) {
        // isBlank counts whitespace-only as missing: "  " returns the fallback, while " en " is
        // kept with its spaces.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static BigDecimal decimal(BigDecimal value, BigDecimal fallback) {
        // Only null is replaced; zero and negative numbers pass through, so -5 stays -5.
        return value == null ? fallback : value;
    }
}
