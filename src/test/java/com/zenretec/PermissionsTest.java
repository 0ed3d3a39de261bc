/*
 * With player permissions enforced, checks that each /recycle subcommand appears only to players
 * holding its node, and that permission level 4 skips the nodes. It also checks that /recycleadmin
 * needs level 4 or zenretec.admin, and that VIP nodes change the menu's quote line and limit item.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PermissionsTest extends ServerTestBase {
    @Test
    void enforcedPlayerNodesGateSubcommandsAndOperatorsBypassThem() throws IOException {
        configure("permissions.enforcePlayerPermissions", true);
        assertTrue(run("join Janine 0", "/recycle points").getFirst().startsWith("error → Janine: Unknown or incomplete command"));
        run("grant zenretec.use");
        // zenretec.use opens the menu but does not unlock the points subcommand.
        assertTrue(run("/recycle points").getFirst().startsWith("error → Janine: Unknown or incomplete command"));
        assertTrue(run("/recycle").getFirst().equals("menu → Janine: ♻ ZenreTec"));
        run("grant zenretec.points");
        assertTrue(run("/recycle points").contains("chat → Janine: Recycle Points: 0"));
        assertTrue(run("join Agatha 4", "/recycle points").contains("chat → Agatha: Recycle Points: 0"));
        // Turned off again so that other tests run without node checks.
        configure("permissions.enforcePlayerPermissions", false);
    }

    @Test
    void adminCommandsNeedTheAdminLevelOrNode() {
        // Level 3 is not enough for admin commands, but the node alone is.
        assertTrue(run("join Bruno 3", "/recycleadmin event status").getFirst().startsWith("error → Bruno: Unknown or incomplete command"));
        assertTrue(run("grant zenretec.admin", "/recycleadmin event status").contains("feedback → Bruno: Active recycle event: none"));
        assertTrue(run("join Lorelei 4", "/recycleadmin event status").contains("feedback → Lorelei: Active recycle event: none"));
    }

    @Test
    void vipNodesChangeTheQuoteAndTheLimits() {
        List<String> shown = run("join Karen 0", "grant zenretec.multiplier.vip", "grant zenretec.tax.vip", "grant zenretec.limit.vip", "catch cobblemon:magikarp 5", "/recycle");
        assertTrue(shown.get(2).endsWith("| Gross value: 31 | Value: 30 | Click to select"), shown.get(2));
        // The VIP limit node raises the daily limits from 30 and 10000 to 60 and 25000.
        assertTrue(shown.contains("  [48] minecraft:clock Daily: 0/60 | 0/25000"), shown.toString());
    }
}
