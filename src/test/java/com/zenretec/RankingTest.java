/*
 * Checks weekly ranking payouts, both from a console reset and from a week rollover detected on
 * server ticks. The rewards are set once for the class: position 1 gets 100 points, and position
 * 2's command has an amount that cannot be parsed, so that payout fails.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RankingTest extends ServerTestBase {
    @BeforeAll
    static void rewardTheFirstTwoPositions() throws IOException {
        configure("ranking.rewards", List.of(
                Map.of("position", 1, "commands", List.of("recycleadmin points give {player} 100")),
                Map.of("position", 2, "commands", List.of("recycleadmin points give {player} oops"))));
    }

    private static BigDecimal points(String name) {
        return mod().repository().points(player(name).method_5667());
    }

    @Test
    void rankingResetPaysPositionRewardsBroadcastsTheWinnerAndArchivesTheWeek() {
        run("join Falkner 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
        List<String> shown = run("console recycleadmin ranking reset");
        // Falkner's 23 from the recycle plus the 100 reward gives 123, and the week's ranking is
        // emptied afterwards.
        assertTrue(shown.contains("broadcast: ♻ ZenreTec » Weekly winner: Falkner (#1, 23)"), shown.toString());
        assertTrue(shown.contains("feedback → Server: Weekly ranking reset completed."), shown.toString());
        assertEquals(0, new BigDecimal("123").compareTo(points("Falkner")));
        assertTrue(mod().repository().ranking(mod().recycle().weekKey(), 10).isEmpty());
        // A reset's payouts are listed under the current week key with a -manual- suffix.
        assertTrue(run("console recycleadmin ranking payouts").stream()
                .anyMatch(line -> line.startsWith("feedback → Server: " + mod().recycle().weekKey() + "-manual-") && line.endsWith(" #1 Falkner status=COMPLETED commands=1")));
    }

    @Test
    void weekRolloverOnTicksPaysOnceAndLeavesAFailedPayoutForReview() {
        run("join Chuck 0", "join Morty 0");
        // seedWeek stores a past week with Chuck ahead of Morty and marks it as the ranking week,
        // so the next rollover check has that week to pay.
        seedWeek();
        // Nothing is paid after 1199 ticks; the 1200th tick runs the check and moves ranking_week
        // to the current week.
        run("tick 1199");
        assertEquals(BigDecimal.ZERO, points("Chuck"));
        run("tick 1");
        assertEquals(0, new BigDecimal("100").compareTo(points("Chuck")));
        assertEquals(mod().recycle().weekKey(), mod().repository().meta("ranking_week", ""));

        seedWeek();
        // Seeding the same week again and waiting another 1200 ticks leaves Chuck at 100, so a
        // week is paid only once.
        run("tick 1200");
        assertEquals(0, new BigDecimal("100").compareTo(points("Chuck")));
        List<String> payouts = run("console recycleadmin ranking payouts");
        assertTrue(payouts.contains("feedback → Server: 2020-01-06 #1 Chuck status=COMPLETED commands=1"), payouts.toString());
        // Morty's failed command puts his payout into MANUAL_REVIEW, with the failing command as
        // the reason, and health counts it.
        assertTrue(payouts.contains("error → Server: 2020-01-06 #2 Morty status=MANUAL_REVIEW commands=0 reason=command_exception:recycleadmin points give Morty oops"), payouts.toString());
        assertTrue(run("console recycleadmin health").contains("feedback → Server: - Weekly payouts needing review: 1"));
    }

    private static void seedWeek() {
        mod().repository().addWeekly("2020-01-06", player("Chuck").method_5667(), "Chuck", 3, new BigDecimal("300"), new BigDecimal("150"));
        mod().repository().addWeekly("2020-01-06", player("Morty").method_5667(), "Morty", 1, new BigDecimal("20"), new BigDecimal("20"));
        mod().repository().setMeta("ranking_week", "2020-01-06");
    }
}
