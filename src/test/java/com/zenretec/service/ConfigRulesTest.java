/*
 * Unit-tests config normalizing and validation without a server. validate returns issues as an
 * ordered list of messages, and each test compares the whole list, so a check added, removed or
 * reordered in the validator changes these expected lists. Species and event maps are empty unless
 * a test passes its own.
 */
package com.zenretec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenretec.config.ConfigNormalizer;
import com.zenretec.config.ModConfig;
import com.zenretec.model.RecycleEventDefinition;
import com.zenretec.model.SpeciesValueRule;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    /**
     * Validates with no species rules and no events, so only the main config is checked.
     */
    private static List<String> validate(ModConfig config) {
        return ConfigValidationService.validate(config, Map.of(), Map.of());
    }

    @Test
    void defaultsAreValidAndNormalizingFillsMissingSections() {
        // A freshly built default config produces no issues.
        assertEquals(List.of(), validate(new ModConfig()));
        ModConfig broken = new ModConfig();
        // A missing section, a null icon, a blank tax type and a null list entry each need a
        // different repair.
        broken.economy = null;
        broken.menu.historyIcon = null;
        broken.tax.type = " ";
        broken.multipliers.permissions.add(null);
        // Normalizing fills the missing economy section and icon with defaults, turns the blank
        // tax type into PERCENTAGE and drops the null permission.
        ModConfig normalized = ConfigNormalizer.normalize(broken);
        assertEquals("INTERNAL_POINTS", normalized.economy.mode);
        assertEquals("minecraft:book", normalized.menu.historyIcon.material);
        assertEquals("PERCENTAGE", normalized.tax.type);
        assertEquals(List.of(), normalized.multipliers.permissions);
        // After normalizing, the broken config validates with no issues.
        assertEquals(List.of(), validate(normalized));
    }

    @Test
    void externalEconomyNeedsAnExactRollbackPlanAndCommandsNamingThePlayer() {
        ModConfig config = new ModConfig();
        // External mode with no commands gives three issues: no reward command, no rollback and no
        // one-to-one rollback pairing.
        config.economy.mode = "EXTERNAL_COMMANDS";
        assertEquals(List.of("External economy mode requires at least one rewardCommands entry.",
                "External economy mode requires rollbackCommands when requireRollbackForExternalEconomy is true.",
                "strictCommercialSafety requires one rollback command for every external reward command."), validate(config));
        // Two rewards against one rollback break the pairing; one reward starts with a slash and
        // the other lacks {player}.
        config.economy.rewardCommands = List.of("/eco give {player} 1", "eco give someone 2");
        // This rollback has {player} and no slash, so it adds no issue of its own.
        config.economy.rollbackCommands = List.of("eco take {player} 1");
        assertEquals(List.of("rewardCommands and rollbackCommands must have the same number of entries.",
                "Multiple rewardCommands require the same number of rollbackCommands.",
                "strictCommercialSafety requires one rollback command for every external reward command.",
                "rewardCommands should not start with '/': /eco give {player} 1",
                "rewardCommands command does not contain {player}: eco give someone 2"), validate(config));
    }

    @Test
    void outOfRangeValuesAreReportedWithTheirFields() {
        ModConfig config = new ModConfig();
        // Each field set here is just outside its range, e.g. a page size of 8 against 9 to 45,
        // and limits of 46 and 5 against 45 and 4.
        config.defaultLanguage = "fr_fr";
        config.timezone = "Mars/Base";
        config.calculation.minimumValue = new BigDecimal("10");
        config.calculation.maximumValue = new BigDecimal("5");
        config.calculation.roundingMode = "SIDEWAYS";
        config.tax.value = new BigDecimal("101");
        config.protections.maximumPerTransaction = 46;
        config.protections.listMode = "MAYBE";
        config.multipliers.stacking = "SOMETIMES";
        config.menu.pokemonPerPage = 8;
        config.menu.fillerIcon.material = "Glass";
        config.permissions.adminPermissionLevel = 5;
        // Turning automatic recovery off conflicts with strict commercial safety left at its
        // default, and gives the matching issue.
        config.transactions.automaticRecovery = false;
        config.webhook.enabled = true;
        config.webhook.url = "ftp://example";
        // A retention of 0 days is below the range of 1 to 3650.
        config.audit.retentionDays = 0;
        ModConfig.RankingReward reward = new ModConfig.RankingReward();
        reward.commands = List.of("give winner diamond");
        // The same reward object twice gives a duplicate position 1, and its command lacks
        // {player}.
        config.ranking.rewards = List.of(reward, reward);
        assertEquals(List.of("defaultLanguage must be en_us, pt_br or es_es.", "Invalid timezone: Mars/Base",
                "calculation.minimumValue must be less than or equal to maximumValue.", "Invalid calculation.roundingMode: SIDEWAYS",
                "Percentage tax cannot exceed 100.", "protections.maximumPerTransaction must be between 1 and 45.",
                "protections.listMode must be BLACKLIST, WHITELIST or DISABLED.", "multipliers.stacking is invalid.",
                "ranking.rewards[1] command does not contain {player}: give winner diamond", "Duplicate ranking reward position: 1",
                "menu.pokemonPerPage must be between 9 and 45.", "Invalid menu icon material: Glass",
                "permissions.adminPermissionLevel must be between 1 and 4.", "strictCommercialSafety requires automatic recovery when the player joins.",
                "webhook.url must be an absolute HTTP or HTTPS URL.", "audit.retentionDays must be between 1 and 3650."), validate(config));
    }

    @Test
    void speciesAndEventRulesAreChecked() {
        // A minimum of 9 above a maximum of 3 is reported for the species.
        SpeciesValueRule rule = new SpeciesValueRule();
        rule.minimumValue = new BigDecimal("9");
        rule.maximumValue = new BigDecimal("3");
        RecycleEventDefinition event = new RecycleEventDefinition();
        event.days = List.of();
        event.multiplier = new BigDecimal("-1");
        event.rewardCommands = List.of("say hi");
        // "Bad Id" is used as the key of both maps, and the space and capitals make it invalid as
        // a species and as an event ID.
        List<String> issues = ConfigValidationService.validate(new ModConfig(), Map.of("Bad Id", rule), Map.of("Bad Id", event));
        // Species issues come before event issues; the event gives one issue each for its ID,
        // negative multiplier, empty days and command.
        assertEquals(List.of("Invalid species ID: Bad Id", "Species minimumValue exceeds maximumValue: Bad Id", "Invalid event ID: Bad Id",
                "Event multiplier cannot be negative: Bad Id", "Event days cannot be empty: Bad Id", "event Bad Id command does not contain {player}: say hi"), issues);
    }
}
