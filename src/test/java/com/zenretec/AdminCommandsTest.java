/*
 * Drives the recycleadmin console commands through the test server and checks the feedback, chat
 * and error lines they print, the repository state and the audit log files they leave. Most tests
 * first recycle one Magikarp with recycleOne and then act on that transaction by its id. A test
 * that changes a setting puts the default back before it ends (the points name, the 5 percent
 * tax), because later assertions read the default values.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AdminCommandsTest extends ServerTestBase {
    /**
     * Joins the player at permission level 0, catches a level 5 Magikarp and runs the menu clicks
     * that complete a recycle, then returns the new transaction id. History lists newest first, as
     * PlayerCommandsTest checks, so the first entry is this recycle; the repository keys history
     * by the player's method_5667 value.
     */
    private static String recycleOne(String name) {
        run("join " + name + " 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        return mod().repository().history(player(name).method_5667(), 1, 0).getFirst().transactionId();
    }

    @Test
    void reloadRereadsConfigAndReportsIssues() throws IOException {
        // configure returns the reload output, so this proves the changed key was reread with no
        // validation issues; the next line proves players see the new points name at once.
        assertTrue(configure("economy.pointsName", "Tokens").contains("feedback → Server: ZenreTec reloaded. Validation issues: 0"));
        assertTrue(run("join Koga 0", "/recycle points").contains("chat → Koga: Tokens: 0"));
        assertTrue(Files.readString(gameDir.resolve("config/zenretec/logs/admin-actions.log")).contains("Reload by Server validationIssues=0"));
        configure("economy.pointsName", "Recycle Points");
    }

    @Test
    void healthReportsVersionDatabaseConfigurationCountsAndReviews() {
        // The counts follow the default files: two species rules and one event, with nothing
        // recoverable or waiting on an administrator yet.
        assertEquals(List.of("feedback → Server: ZenreTec health:", "feedback → Server: - Version: 1.2.1", "feedback → Server: - Database: OK",
                "feedback → Server: - Configuration: VALID", "feedback → Server: - Species rules: 2", "feedback → Server: - Events: 1",
                "feedback → Server: - Recoverable transactions: 0", "feedback → Server: - Weekly payouts needing review: 0"),
                run("console recycleadmin health"));
    }

    @Test
    void validationListsEachIssueAndAnInvalidConfigurationBlocksRecycling() throws IOException {
        assertEquals(List.of("feedback → Server: ZenreTec configuration is valid."), run("console recycleadmin config validate"));
        // A percentage tax of 150 is reported as an issue and stays in force, as the validate
        // output shows. From then on, recycling and the ranking reset both refuse to run until the
        // value is valid again.
        assertTrue(configure("tax.value", 150).contains("error → Server: - Percentage tax cannot exceed 100."));
        assertEquals(List.of("error → Server: ZenreTec configuration has 1 issue(s):", "error → Server: - Percentage tax cannot exceed 100."),
                run("console recycleadmin config validate"));
        List<String> shown = run("join Giovanni 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        assertTrue(shown.contains("chat → Giovanni: Recycling is disabled because the server configuration is invalid. Contact an administrator."), shown.toString());
        assertTrue(run("console recycleadmin ranking reset").contains("error → Server: Ranking reset was blocked because the configuration is invalid."));
        configure("tax.value", 5);
    }

    @Test
    void inspectShowsEveryStoredDetail() {
        String id = recycleOne("Bugsy");
        // For a level 5 Magikarp the value is 23, and the balance before the reward was 0. The
        // full Pokémon data and the reward context were stored, but no rollback plan was.
        List<String> shown = run("console recycleadmin transaction inspect " + id);
        assertEquals("feedback → Server: Transaction " + id, shown.getFirst());
        assertTrue(shown.contains("feedback → Server: Pokémon: Magikarp / cobblemon:magikarp"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Status: COMPLETED | Reward: APPLIED"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Value: 23 | Source: party"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Economy: INTERNAL_POINTS | External commands: 0 | Context saved: true"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Previous internal balance: 0"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Full data stored: true | Rollback plan stored: false"), shown.toString());
        assertTrue(run("console recycleadmin transaction inspect RCY-NONE").contains("error → Server: Unknown transaction: RCY-NONE"));
    }

    @Test
    void restoreUndoesTheRewardReturnsThePokemonAndTakesItOutOfTheStatistics() {
        String id = recycleOne("Whitney");
        recycleOne("Clair");
        // Clair's recycle adds a second transaction, so restoring Whitney's id under Clair's name
        // must fail the owner check.
        assertTrue(run("console recycleadmin transaction restore " + id + " Clair").contains("error → Server: Unknown transaction or player mismatch: " + id));

        // A restore undoes each effect of the recycle: the 23 points go back to zero, the Magikarp
        // returns to the party, and today's usage and the weekly ranking drop it. The stored
        // status becomes RESTORED.
        assertTrue(run("console recycleadmin transaction restore " + id + " Whitney").contains("feedback → Server: Transaction restored safely: " + id));
        assertEquals(BigDecimal.ZERO, mod().repository().points(player("Whitney").method_5667()));
        assertEquals("Magikarp", mod().cobblemon().listPokemon(player("Whitney"), true, true).getFirst().snapshot().displayName());
        assertEquals(0, mod().recycle().usage(player("Whitney")).count());
        assertTrue(mod().repository().ranking(mod().recycle().weekKey(), 45).stream().noneMatch(entry -> entry.playerName().equals("Whitney")));
        assertEquals("RESTORED", mod().repository().transaction(id).orElseThrow().status());
        // A second restore finds the Pokémon already present and only reports the transaction
        // reconciled.
        assertTrue(run("console recycleadmin transaction restore " + id + " Whitney").contains("feedback → Server: Pokémon was already present; transaction reconciled: " + id));
    }

    @Test
    void adminPointsStayWithinZeroAndTheMaximumAndTellThePlayer() {
        run("join Jasmine 0");
        // Balances are clamped: 50 minus 80 stops at 0, and setting 2000000000 is cut to the
        // maximum of 1000000000.
        assertTrue(run("console recycleadmin points give Jasmine 50").contains("chat → Jasmine: An administrator updated your Recycle Points: 50.0 RP"));
        assertTrue(run("console recycleadmin points remove Jasmine 80").contains("chat → Jasmine: An administrator updated your Recycle Points: 0 RP"));
        assertTrue(run("console recycleadmin points set Jasmine 2000000000").contains("chat → Jasmine: An administrator updated your Recycle Points: 1000000000 RP"));
        // An unknown name is an error, and a level 0 player cannot see the admin command at all.
        assertTrue(run("console recycleadmin points give Nobody 5").contains("error → Server: No player was found"));
        assertTrue(run("/recycleadmin points give Jasmine 5").getFirst().startsWith("error → Jasmine: Unknown or incomplete command"));
    }

    @Test
    void limitResetClearsTodaysUsageAndTellsThePlayer() {
        recycleOne("Pryce");
        assertTrue(run("console recycleadmin limit reset Pryce").contains("chat → Pryce: An administrator reset your daily recycling limit."));
        assertEquals(0, mod().recycle().usage(player("Pryce")).count());
    }

    @Test
    void brokenConfigFileIsSetAsideAndReplacedByDefaults() throws IOException {
        // Invalid JSON makes the reload move the file aside under a config.json.broken- name and
        // go on with defaults. So no issues are reported, and the economy mode is INTERNAL_POINTS.
        Files.writeString(gameDir.resolve("config/zenretec/config.json"), "{ not json");
        assertTrue(run("console recycleadmin reload").contains("feedback → Server: ZenreTec reloaded. Validation issues: 0"));
        try (var files = Files.list(gameDir.resolve("config/zenretec"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("config.json.broken-")));
        }
        assertEquals("INTERNAL_POINTS", mod().configManager().config().economy.mode);
    }

    @Test
    void auditLogsRecordTransactionsEconomyAdminActionsAndDebugSteps() throws IOException {
        // Debug is on only around the recycle and the restore so that debug.log gets the stage
        // lines. Each log is then checked for the line its category writes for this transaction.
        configure("debug", true);
        String id = recycleOne("Chuck");
        run("console recycleadmin transaction restore " + id + " Chuck");
        configure("debug", false);
        Map<String, String> expected = Map.of("transactions.log", "COMPLETED transaction=" + id, "economy.log", "SUCCESS transaction=" + id,
                "admin-actions.log", "Manual restore admin=Server transaction=" + id, "debug.log", "Transaction " + id + " stage=COMPLETED");
        for (Map.Entry<String, String> log : expected.entrySet()) {
            assertTrue(Files.readString(gameDir.resolve("config/zenretec/logs/" + log.getKey())).contains(log.getValue()), log.getKey());
        }
    }
}
