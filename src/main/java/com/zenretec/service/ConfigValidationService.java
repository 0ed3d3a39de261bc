/*
 * Checks a loaded configuration, its species value rules and its event definitions against fixed
 * rules, and returns readable error messages. The public methods fetch the three inputs from the
 * ConfigManager and pass them to the static validate. That method runs the section checks in a
 * fixed order, and each check appends to one shared list. Shared helpers normalize case, drop
 * blank commands, check ID formats and catch duplicate permissions. Nothing is cached, so every
 * public call validates again from scratch.
 */
package com.zenretec.service;

import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.model.RecycleEventDefinition;
import com.zenretec.model.SpeciesValueRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Validates the main configuration, species values and event definitions and reports the issues found. */
public final class ConfigValidationService {

    /**
     * Holds lowercase codes only; callers lowercase the configured value before the lookup, so
     * "EN_US" is accepted as well.
     */
    private static final Set<String> LANGUAGES = Set.of("en_us", "pt_br", "es_es");

    private final ConfigManager configs;

    public ConfigValidationService(ConfigManager configs) {
        this.configs = configs;
    }

    /**
     * Reads the manager's current config, species map and event map on every call, so edits made
     * since the last call are picked up.
     */
    public List<String> validate() {
        return validate(configs.config(), configs.speciesValues(), configs.events());
    }

    /**
     * Static and free of the manager, so it can be run directly on any config and maps. Returned
     * messages keep first-seen order, and duplicates are collapsed.
     */
    static List<String> validate(ModConfig c,
                                 Map<String, SpeciesValueRule> speciesValues,
                                 Map<String, RecycleEventDefinition> events) {
        List<String> errors = new ArrayList<>();

        // Compares against the version carried by a freshly built ModConfig, so any other version
        // string is reported.
        if (!new ModConfig().version.equals(c.version)) {
            errors.add("config version must be " + new ModConfig().version + ".");
        }
        // lower maps null to an empty string, so a missing language is reported here rather than
        // throwing.
        if (!LANGUAGES.contains(lower(c.defaultLanguage))) {
            errors.add("defaultLanguage must be en_us, pt_br or es_es.");
        }

        // ZoneId.of throws on unknown IDs and on null, and the broad catch turns both into one
        // message.
        try {
            ZoneId.of(c.timezone);
        } catch (Exception ex) {
            errors.add("Invalid timezone: " + c.timezone);
        }

        validateEconomy(c, errors);
        validateCalculation(c, errors);
        validateTax(c, errors);
        validateLimits(c, errors);
        validateProtections(c, errors);
        validateMultipliers(c, errors);
        validateRanking(c, errors);
        validateMenu(c, errors);
        validatePermissions(c, errors);
        validateTransactions(c, errors);
        validateWebhook(c, errors);
        validateAudit(c, errors);
        validateSpecies(speciesValues, errors);
        validateEvents(events, errors);

        // Several checks can emit the same text more than once, for example one message per blank
        // permission node. The LinkedHashSet keeps only the first copy in its original position,
        // and List.copyOf returns an unmodifiable list.
        return List.copyOf(new LinkedHashSet<>(errors));
    }

    /**
     * Hands the same list the caller receives to the manager, so both see identical issues.
     */
    public List<String> validateAndStore() {
        List<String> issues = validate();
        configs.setValidationIssues(issues);
        return issues;
    }

    /**
     * Runs a full validation each time and does not store the result.
     */
    public boolean hasErrors() {
        return !validate().isEmpty();
    }

    private static void validateEconomy(ModConfig c, List<String> errors) {
        // A null mode becomes an empty string, so it fails the set check and counts as
        // non-external below.
        String mode = upper(c.economy.mode);
        if (!Set.of("INTERNAL_POINTS", "EXTERNAL_COMMANDS", "HYBRID").contains(mode)) {
            errors.add("economy.mode must be INTERNAL_POINTS, EXTERNAL_COMMANDS or HYBRID.");
        }

        // The command-count rules that follow apply only to EXTERNAL_COMMANDS and HYBRID. An
        // invalid mode skips them and reports only the mode error.
        boolean external = mode.equals("EXTERNAL_COMMANDS") || mode.equals("HYBRID");
        List<String> rewards = nonBlank(c.economy.rewardCommands);
        List<String> rollbacks = nonBlank(c.economy.rollbackCommands);

        if (external && rewards.isEmpty()) {
            errors.add("External economy mode requires at least one rewardCommands entry.");
        }
        if (external && c.economy.requireRollbackForExternalEconomy && rollbacks.isEmpty()) {
            errors.add("External economy mode requires rollbackCommands when requireRollbackForExternalEconomy is true.");
        }
        // Example: HYBRID with 2 reward commands and 1 rollback fails here. If
        // requireRollbackForMultipleCommands is also true, the check below adds its own distinct
        // message too.
        if (external && !rollbacks.isEmpty() && rollbacks.size() != rewards.size()) {
            errors.add("rewardCommands and rollbackCommands must have the same number of entries.");
        }
        if (external && c.economy.requireRollbackForMultipleCommands
            && rewards.size() > 1 && rollbacks.size() != rewards.size()) {
            errors.add("Multiple rewardCommands require the same number of rollbackCommands.");
        }
        // These strict checks sit here because they need the economy mode. The non-economy strict
        // rules live in validateTransactions.
        if (external && c.transactions.strictCommercialSafety) {
            if (!c.economy.failTransactionWhenCommandFails) {
                errors.add("strictCommercialSafety requires economy.failTransactionWhenCommandFails=true.");
            }
            if (rollbacks.isEmpty() || rollbacks.size() != rewards.size()) {
                errors.add("strictCommercialSafety requires one rollback command for every external reward command.");
            }
        }

        // Command syntax is checked whatever the mode, so malformed commands are reported even
        // when internal points are in use.
        validateCommands("rewardCommands", rewards, true, errors);
        validateCommands("rollbackCommands", rollbacks, true, errors);

        if (c.economy.maximumBalance.signum() <= 0) {
            errors.add("economy.maximumBalance must be greater than zero.");
        }
        if (c.economy.pointsName.isBlank()) errors.add("economy.pointsName cannot be blank.");
        if (c.economy.pointsShortName.isBlank()) errors.add("economy.pointsShortName cannot be blank.");
    }

    private static void validateCalculation(ModConfig c, List<String> errors) {
        // Map.entry rejects null keys and values, so every amount must be non-null here.
        // Map.ofEntries has no fixed iteration order, so the order of the negative-value messages
        // is unspecified.
        Map<String, BigDecimal> amounts = Map.ofEntries(
            Map.entry("baseValue", c.calculation.baseValue),
            Map.entry("valuePerLevel", c.calculation.valuePerLevel),
            Map.entry("valuePerIvPoint", c.calculation.valuePerIvPoint),
            Map.entry("shinyMultiplier", c.calculation.shinyMultiplier),
            Map.entry("legendaryMultiplier", c.calculation.legendaryMultiplier),
            Map.entry("mythicalMultiplier", c.calculation.mythicalMultiplier),
            Map.entry("ultraBeastMultiplier", c.calculation.ultraBeastMultiplier),
            Map.entry("paradoxMultiplier", c.calculation.paradoxMultiplier),
            Map.entry("minimumValue", c.calculation.minimumValue),
            Map.entry("maximumValue", c.calculation.maximumValue));
        amounts.forEach((name, value) -> {
            if (value.signum() < 0) errors.add("calculation." + name + " cannot be negative.");
        });

        if (c.calculation.minimumValue.compareTo(c.calculation.maximumValue) > 0) {
            errors.add("calculation.minimumValue must be less than or equal to maximumValue.");
        }
        // Accepts 0 through 8 inclusive.
        if (c.calculation.scale < 0 || c.calculation.scale > 8) {
            errors.add("calculation.scale must be between 0 and 8.");
        }
        try {
            // The name is uppercased, so "half_up" resolves to HALF_UP. A null or unknown name
            // throws and is reported with the raw value.
            RoundingMode.valueOf(upper(c.calculation.roundingMode));
        } catch (Exception ex) {
            errors.add("Invalid calculation.roundingMode: " + c.calculation.roundingMode);
        }
    }

    private static void validateTax(ModConfig c, List<String> errors) {
        if (!Set.of("PERCENTAGE", "FIXED").contains(upper(c.tax.type))) {
            errors.add("tax.type must be PERCENTAGE or FIXED.");
        }
        if (c.tax.value.signum() < 0) errors.add("tax.value cannot be negative.");
        // equalsIgnoreCase is false for a null type, so the cap is skipped then. The bound is
        // inclusive: 100 passes and 100.01 fails.
        if ("PERCENTAGE".equalsIgnoreCase(c.tax.type)
            && c.tax.value.compareTo(new BigDecimal("100")) > 0) {
            errors.add("Percentage tax cannot exceed 100.");
        }

        // The set is fresh for each section, so the same node may appear once in tax, limits and
        // multipliers without counting as a duplicate.
        Set<String> permissions = new HashSet<>();
        for (ModConfig.TaxPermission permission : c.tax.permissions) {
            validatePermission("tax.permissions", permission.permission, permissions, errors);
            if (permission.value.signum() < 0) {
                errors.add("Tax permission value cannot be negative: " + permission.permission);
            }
            // The same 100 cap applies to per-permission overrides, but only when the tax type is
            // PERCENTAGE.
            if ("PERCENTAGE".equalsIgnoreCase(c.tax.type)
                && permission.value.compareTo(new BigDecimal("100")) > 0) {
                errors.add("Tax permission percentage cannot exceed 100: " + permission.permission);
            }
        }
    }

    private static void validateLimits(ModConfig c, List<String> errors) {
        if (c.dailyLimits.maximumPokemon < 0) errors.add("dailyLimits.maximumPokemon cannot be negative.");
        if (c.dailyLimits.maximumReward.signum() < 0) errors.add("dailyLimits.maximumReward cannot be negative.");
        // Both bounds are inclusive, so 0 and 23 are valid hours.
        if (c.dailyLimits.resetHour < 0 || c.dailyLimits.resetHour > 23) {
            errors.add("dailyLimits.resetHour must be between 0 and 23.");
        }

        Set<String> permissions = new HashSet<>();
        for (ModConfig.LimitPermission permission : c.dailyLimits.permissions) {
            validatePermission("dailyLimits.permissions", permission.permission, permissions, errors);
            if (permission.maximumPokemon < 0) {
                errors.add("Permission maximumPokemon cannot be negative: " + permission.permission);
            }
            if (permission.maximumReward.signum() < 0) {
                errors.add("Permission maximumReward cannot be negative: " + permission.permission);
            }
        }
    }

    private static void validateProtections(ModConfig c, List<String> errors) {
        // The transaction size is bounded to 1..45, and the cooldown to zero through one full day
        // in seconds.
        if (c.protections.maximumPerTransaction < 1 || c.protections.maximumPerTransaction > 45) {
            errors.add("protections.maximumPerTransaction must be between 1 and 45.");
        }
        if (c.protections.cooldownSeconds < 0 || c.protections.cooldownSeconds > 86_400) {
            errors.add("protections.cooldownSeconds must be between 0 and 86400.");
        }
        if (!Set.of("BLACKLIST", "WHITELIST", "DISABLED").contains(upper(c.protections.listMode))) {
            errors.add("protections.listMode must be BLACKLIST, WHITELIST or DISABLED.");
        }

        // Both lists are checked whatever listMode is, so a disabled list must still hold valid,
        // unique IDs.
        validateSpeciesIds("protections.blacklistedSpecies", c.protections.blacklistedSpecies, errors);
        validateSpeciesIds("protections.whitelistedSpecies", c.protections.whitelistedSpecies, errors);
    }

    private static void validateMultipliers(ModConfig c, List<String> errors) {
        if (!Set.of("HIGHEST_ONLY", "MULTIPLY_ALL", "ADD_ALL", "FIRST_MATCH").contains(upper(c.multipliers.stacking))) {
            errors.add("multipliers.stacking is invalid.");
        }
        Set<String> permissions = new HashSet<>();
        for (ModConfig.PermissionMultiplier multiplier : c.multipliers.permissions) {
            validatePermission("multipliers.permissions", multiplier.permission, permissions, errors);
            if (multiplier.multiplier.signum() < 0) {
                errors.add("Permission multiplier cannot be negative: " + multiplier.permission);
            }
        }
    }

    private static void validateRanking(ModConfig c, List<String> errors) {
        // The value must be a full English day name in any case. "monday" passes, while "MON" or
        // null throws and is reported.
        try { DayOfWeek.valueOf(upper(c.ranking.resetDay)); }
        catch (Exception ex) { errors.add("ranking.resetDay is invalid: " + c.ranking.resetDay); }
        if (c.ranking.resetHour < 0 || c.ranking.resetHour > 23) errors.add("ranking.resetHour must be between 0 and 23.");
        if (c.ranking.displayedPositions < 1 || c.ranking.displayedPositions > 45) {
            errors.add("ranking.displayedPositions must be between 1 and 45.");
        }
        if (c.ranking.broadcastWinners && (c.ranking.broadcastMessage == null || c.ranking.broadcastMessage.isBlank())) {
            errors.add("ranking.broadcastMessage cannot be blank when broadcastWinners is true.");
        }
        // A position below 1 is still added to the set. So two rewards at position 0 give the "at
        // least 1" message (collapsed to one) plus a duplicate message.
        Set<Integer> positions = new HashSet<>();
        for (ModConfig.RankingReward reward : c.ranking.rewards) {
            if (reward.position < 1) errors.add("Ranking reward position must be at least 1.");
            if (!positions.add(reward.position)) errors.add("Duplicate ranking reward position: " + reward.position);
            // The position goes into the field label so that command errors point to the reward
            // they came from.
            validateCommands("ranking.rewards[" + reward.position + "]", nonBlank(reward.commands), true, errors);
        }
    }

    private static void validateMenu(ModConfig c, List<String> errors) {
        if (c.menu.title.isBlank()) errors.add("menu.title cannot be blank.");
        if (c.menu.pokemonPerPage < 9 || c.menu.pokemonPerPage > 45) {
            errors.add("menu.pokemonPerPage must be between 9 and 45.");
        }
        // List.of rejects null elements, so every icon must be present for this list to build.
        List<ModConfig.Icon> icons = List.of(c.menu.normalPokemonIcon, c.menu.selectedPokemonIcon,
            c.menu.shinyPokemonIcon, c.menu.protectedPokemonIcon, c.menu.previousPageIcon,
            c.menu.nextPageIcon, c.menu.historyIcon, c.menu.pointsIcon, c.menu.limitIcon,
            c.menu.confirmIcon, c.menu.rareConfirmIcon, c.menu.rankingIcon, c.menu.eventIcon,
            c.menu.languageIcon, c.menu.cancelIcon, c.menu.backIcon, c.menu.fillerIcon);
        for (ModConfig.Icon icon : icons) {
            if (!validNamespacedId(icon.material)) {
                errors.add("Invalid menu icon material: " + icon.material);
            }
            if (icon.customModelData < 0) {
                // The material is used as the label because the icon carries no separate name
                // here.
                errors.add("menu icon customModelData cannot be negative: " + icon.material);
            }
        }
    }

    private static void validatePermissions(ModConfig c, List<String> errors) {
        if (c.permissions.adminPermissionLevel < 1 || c.permissions.adminPermissionLevel > 4) {
            errors.add("permissions.adminPermissionLevel must be between 1 and 4.");
        }
        List<String> required = List.of(
            c.permissions.use, c.permissions.history, c.permissions.ranking,
            c.permissions.points, c.permissions.limit, c.permissions.language);
        // Blank player nodes matter only when they are enforced. Each blank node adds the same
        // text, which the final dedup reduces to one message.
        if (c.permissions.enforcePlayerPermissions) {
            for (String node : required) {
                if (node == null || node.isBlank()) {
                    errors.add("Player permission nodes cannot be blank when enforcePlayerPermissions is true.");
                }
            }
        }
        List<String> bypasses = List.of(c.permissions.bypassShiny, c.permissions.bypassLegendary,
            c.permissions.bypassMythical, c.permissions.bypassUltraBeast, c.permissions.bypassParadox,
            c.permissions.bypassProtected, c.permissions.bypassFavorite, c.permissions.bypassHeldItem);
        for (String node : bypasses) {
            if (node == null || node.isBlank()) {
                errors.add("Protection bypass permission nodes cannot be blank.");
            }
        }
        if (c.permissions.admin == null || c.permissions.admin.isBlank()) {
            errors.add("permissions.admin cannot be blank.");
        }
    }

    private static void validateTransactions(ModConfig c, List<String> errors) {
        // Bounds the length of the random part of transaction IDs to 6..32 inclusive.
        if (c.transactions.transactionIdRandomLength < 6 || c.transactions.transactionIdRandomLength > 32) {
            errors.add("transactions.transactionIdRandomLength must be between 6 and 32.");
        }
        if (c.transactions.strictCommercialSafety) {
            if (!c.transactions.disableWhenConfigurationInvalid) {
                errors.add("strictCommercialSafety requires transactions.disableWhenConfigurationInvalid=true.");
            }
            if (!c.transactions.preventDuplicatePokemonRewards) {
                errors.add("strictCommercialSafety requires transactions.preventDuplicatePokemonRewards=true.");
            }
            // Recovery must be enabled both in general and on player join. Either flag being false
            // gives the single message.
            if (!c.transactions.automaticRecovery || !c.transactions.recoverWhenPlayerJoins) {
                errors.add("strictCommercialSafety requires automatic recovery when the player joins.");
            }
            // Durable payout protection is required only while ranking is enabled.
            if (c.ranking.enabled && !c.ranking.durablePayoutProtection) {
                errors.add("strictCommercialSafety requires ranking.durablePayoutProtection=true when ranking is enabled.");
            }
        }
    }

    private static void validateWebhook(ModConfig c, List<String> errors) {
        // A disabled webhook skips all URL checks, so an invalid URL is tolerated while it is off.
        if (!c.webhook.enabled) return;
        try {
            URI uri = URI.create(c.webhook.url);
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null) {
                errors.add("webhook.url must be an absolute HTTP or HTTPS URL.");
            }
        } catch (Exception ex) {
            errors.add("webhook.url is invalid.");
        }
    }

    private static void validateAudit(ModConfig c, List<String> errors) {
        if (c.audit.retentionDays < 1 || c.audit.retentionDays > 3650) {
            errors.add("audit.retentionDays must be between 1 and 3650.");
        }
    }

    private static void validateSpecies(Map<String, SpeciesValueRule> species, List<String> errors) {
        // A missing species map is treated as having no rules, not as an error.
        if (species == null) return;
        species.forEach((id, rule) -> {
            if (!validNamespacedId(id)) errors.add("Invalid species ID: " + id);
            // fixedValue, minimumValue and maximumValue are optional and checked only when set,
            // while baseValue and multiplier are always checked.
            if (rule.fixedValue != null && rule.fixedValue.signum() < 0) {
                errors.add("Species fixedValue cannot be negative: " + id);
            }
            if (rule.baseValue.signum() < 0) errors.add("Species baseValue cannot be negative: " + id);
            if (rule.multiplier.signum() < 0) errors.add("Species multiplier cannot be negative: " + id);
            if (rule.minimumValue != null && rule.minimumValue.signum() < 0) {
                errors.add("Species minimumValue cannot be negative: " + id);
            }
            if (rule.maximumValue != null && rule.maximumValue.signum() < 0) {
                errors.add("Species maximumValue cannot be negative: " + id);
            }
            // The range order is compared only when both bounds exist. Example: min 10 with max 5
            // is reported, while min 10 with no max passes.
            if (rule.minimumValue != null && rule.maximumValue != null
                && rule.minimumValue.compareTo(rule.maximumValue) > 0) {
                errors.add("Species minimumValue exceeds maximumValue: " + id);
            }
        });
    }

    private static void validateEvents(Map<String, RecycleEventDefinition> events, List<String> errors) {
        if (events == null) return;
        events.forEach((id, event) -> {
            // Event IDs use the simple form, so a namespaced ID with a colon is rejected.
            if (!validSimpleId(id)) errors.add("Invalid event ID: " + id);
            if (event.multiplier.signum() < 0) errors.add("Event multiplier cannot be negative: " + id);
            if (event.taxOverride != null && event.taxOverride.signum() < 0) {
                errors.add("Event taxOverride cannot be negative: " + id);
            }
            if (event.dailyLimitBonus < 0) errors.add("Event dailyLimitBonus cannot be negative: " + id);
            // Each hour is only range-checked, with no order between start and end, so start 22
            // with end 2 passes.
            if (event.startHour < 0 || event.startHour > 23 || event.endHour < 0 || event.endHour > 23) {
                errors.add("Event hours must be between 0 and 23: " + id);
            }
            // One message covers both cases, and its wording is chosen by whether the list is
            // missing or empty versus holding a null day.
            if (event.days == null || event.days.isEmpty() || event.days.stream().anyMatch(Objects::isNull)) {
                errors.add("Event days " + (event.days == null || event.days.isEmpty()
                    ? "cannot be empty: " : "contain an invalid value: ") + id);
            }
            validateCommands("event " + id, nonBlank(event.rewardCommands), true, errors);
        });
    }

    /**
     * Callers pass lists already trimmed by nonBlank, so the leading-slash test sees the first
     * real character. The two tests are independent, so one command can yield two messages.
     */
    private static void validateCommands(String field, List<String> commands, boolean requirePlayer, List<String> errors) {
        for (String command : commands) {
            if (command.startsWith("/")) {
                errors.add(field + " should not start with '/': " + command);
            }
            // Requires the literal {player} placeholder in each command. Every caller in this
            // class passes true.
            if (requirePlayer && !command.contains("{player}")) {
                errors.add(field + " command does not contain {player}: " + command);
            }
        }
    }

    /**
     * The set is shared across one section's entries. Names are lowercased before the add, so
     * "Rank.VIP" after "rank.vip" counts as a duplicate, while blank names never enter the set.
     */
    private static void validatePermission(String field, String permission,
                                           Set<String> values, List<String> errors) {
        if (permission == null || permission.isBlank()) {
            errors.add(field + " contains a blank permission.");
        } else if (!values.add(permission.toLowerCase(Locale.ROOT))) {
            errors.add(field + " contains a duplicate permission: " + permission);
        }
    }

    /**
     * Invalid IDs are still checked for duplicates. A null ID lowers to an empty string, so a
     * second null is reported as a duplicate as well.
     */
    private static void validateSpeciesIds(String field, Collection<String> ids, List<String> errors) {
        Set<String> values = new HashSet<>();
        for (String id : ids) {
            if (!validNamespacedId(id)) errors.add(field + " contains an invalid ID: " + id);
            if (!values.add(lower(id))) errors.add(field + " contains a duplicate ID: " + id);
        }
    }

    private static boolean validNamespacedId(String value) {
        // matches needs the whole string to fit: a lowercase namespace, one colon, then a
        // lowercase path that may also contain '/'. "abc:d/e" passes; "ABC:def" and "def" fail.
        return value != null && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static boolean validSimpleId(String value) {
        return value != null && value.matches("[a-z0-9_.-]+");
    }

    /**
     * Drops nulls, trims each entry and removes blank ones. Example: [" say {player} ", null, ""]
     * becomes ["say {player}"]. The returned list is unmodifiable, and a null input gives an empty
     * list.
     */
    private static List<String> nonBlank(List<String> values) {
        if (values == null) return List.of();
        return values.stream().filter(Objects::nonNull).map(String::trim)
            .filter(value -> !value.isBlank()).toList();
    }

    /**
     * Null becomes an empty string so set lookups and valueOf calls fail cleanly. Locale.ROOT
     * avoids locale-specific case rules such as the Turkish dotless i.
     */
    private static String upper(String value) {
        return value == null ? "" : value.toUpperCase(Locale.ROOT);
    }

    /**
     * Same null and locale handling as upper, for lowercase comparisons such as language codes and
     * species ID duplicates.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
