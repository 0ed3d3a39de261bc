/*
 * Checks the reward paths that run server commands through the dispatcher: placeholders filled,
 * command results logged to economy.log, and rollbacks run when a reward command fails. Each test
 * joins a fresh player, and a failed reward must hand the Pokémon back and mark the history entry
 * RESTORED. The helpers log the player in, catch one Magikarp and click through select, confirm
 * and final confirm. Tests change the shared config and put safety settings back at their ends.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class RewardCommandsTest extends ServerTestBase {
    /**
     * {player} and {final_value} are filled in for each recycle; a Magikarp at level 5 gives "give
     * Ash 23".
     */
    private static final String GIVE = "recycleadmin points give {player} {final_value}";
    private static final String REMOVE = "recycleadmin points remove {player} {final_value}";

    private static List<String> recycleMagikarp(String name) {
        return run("join " + name + " 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
    }

    private static BigDecimal points(String name) {
        return mod().repository().points(player(name).method_5667());
    }

    /**
     * An economy log that has not been created yet reads as an empty string, so contains checks on
     * it give false.
     */
    private static String economyLog() throws IOException {
        Path log = gameDir.resolve("config/zenretec/logs/economy.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    @Test
    void rewardCommandsRunThroughTheDispatcherWithPlaceholdersFilled() throws IOException {
        // configure returns the reload output, which must report no validation issues for this
        // mode.
        assertTrue(configure("economy.mode", "EXTERNAL_COMMANDS", "economy.rewardCommands", List.of(GIVE), "economy.rollbackCommands", List.of(REMOVE))
                .contains("feedback → Server: ZenreTec reloaded. Validation issues: 0"));
        assertTrue(recycleMagikarp("Ash").contains("chat → Ash: Recycled 1 Pokémon and received 23."));
        // compareTo is used so that a scale difference between 23 and 23.00 doesn't fail the
        // check.
        assertEquals(0, new BigDecimal("23").compareTo(points("Ash")));
        assertTrue(economyLog().contains("command='recycleadmin points give Ash 23' result=1"));
    }

    @Test
    void failingRewardCommandRollsBackTheOnesThatRanAndReturnsThePokemon() throws IOException {
        // The second reward command names a player who never joined, so it fails after the first
        // one has already paid.
        configure("economy.mode", "HYBRID",
                "economy.rewardCommands", List.of(GIVE, "recycleadmin points give {player}_gone 1"),
                "economy.rollbackCommands", List.of(REMOVE, "recycleadmin points remove {player}_gone 1"));
        assertTrue(recycleMagikarp("Tracey").contains("chat → Tracey: The reward failed. Your Pokémon was restored."));
        // The first command's rollback ran, so the balance is back to zero, and the Pokémon is
        // returned.
        assertEquals(0, points("Tracey").signum());
        assertEquals(1, mod().cobblemon().listPokemon(player("Tracey"), true, true).size());
        assertEquals("RESTORED", mod().repository().history(player("Tracey").method_5667(), 1, 0).getFirst().status());
        // The rollback used the same filled value, 23, as the reward it undoes.
        assertTrue(economyLog().contains("command='recycleadmin points remove Tracey 23' result=1"));
        assertTrue(Files.readString(gameDir.resolve("config/zenretec/logs/errors.log")).contains("REWARD_FAILED transaction="));
    }

    @Test
    void unsafeCommandConfigurationIsRefusedBeforeAnythingRuns() throws IOException {
        // With no rollbacks and both safety checks off, the config loads, but recycling still
        // refuses the unsafe plan before any command runs.
        configure("economy.mode", "EXTERNAL_COMMANDS", "economy.rewardCommands", List.of(GIVE), "economy.rollbackCommands", List.of(),
                "transactions.strictCommercialSafety", false, "transactions.disableWhenConfigurationInvalid", false);
        assertTrue(recycleMagikarp("Todd").contains("chat → Todd: The reward failed. Your Pokémon was restored."));
        assertEquals(1, mod().cobblemon().listPokemon(player("Todd"), true, true).size());
        // Nothing with this player's name was logged, which shows no reward command ran.
        assertFalse(economyLog().contains("Todd"));
        assertTrue(run("console recycleadmin economy test Todd 10").contains("error → Server: Unsafe economy configuration: rollback_commands_required"));
        // The safety settings go back to true for the tests after this one.
        configure("transactions.strictCommercialSafety", true, "transactions.disableWhenConfigurationInvalid", true);
    }

    @Test
    void economyTestRunsARewardAndItsRollbackLeavingTheBalance() throws IOException {
        configure("economy.mode", "EXTERNAL_COMMANDS", "economy.rewardCommands", List.of(GIVE), "economy.rollbackCommands", List.of(REMOVE));
        // The balance is set to 40 first so the test can show it is unchanged afterwards.
        run("join Oak 0", "console recycleadmin points set Oak 40");
        // The economy test runs the reward and its rollback for 100 and reports each step.
        assertEquals(List.of("feedback → Server: Economy test mode=EXTERNAL_COMMANDS success=true executed=true",
                "feedback → Server: Command: recycleadmin points give Oak 100",
                "feedback → Server: Reward test succeeded and was rolled back."),
                run("console recycleadmin economy test Oak 100").stream().filter(line -> line.startsWith("feedback")).toList());
        assertEquals(0, new BigDecimal("40").compareTo(points("Oak")));

        // With the fail policy off, a first command that fails is skipped together with its rollback.
        configure("economy.failTransactionWhenCommandFails", false, "transactions.strictCommercialSafety", false,
                "economy.rewardCommands", List.of("recycleadmin points give {player}_gone 1", GIVE),
                "economy.rollbackCommands", List.of("recycleadmin points remove {player}_gone 1", REMOVE));
        // The failing command and its rollback are skipped, and GIVE then REMOVE still leave the
        // balance at 40.
        assertTrue(run("console recycleadmin economy test Oak 100").contains("feedback → Server: Reward test succeeded and was rolled back."));
        assertEquals(0, new BigDecimal("40").compareTo(points("Oak")));
        // The fail policy and strict safety are set back to true.
        configure("economy.failTransactionWhenCommandFails", true, "transactions.strictCommercialSafety", true);
    }
}
