/*
 * Checks recycle events: one started by hand from the console, and one switched on by a schedule
 * file in the events folder. The config is reloaded after each file change so the new schedule is
 * read.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventsTest extends ServerTestBase {
    @Test
    void startedEventMultipliesValuesOverridesTaxRaisesTheLimitAndRunsItsCommands() {
        assertEquals(List.of("feedback → Server: Active recycle event: none"), run("console recycleadmin event status"));
        assertEquals(List.of("feedback → Server: Event started: double_weekend"), run("console recycleadmin event start double_weekend"));
        List<String> shown = run("join Iris 0", "catch cobblemon:magikarp 5", "/recycle");
        // The event doubles Magikarp's usual gross of 25 to 50, and its tax takes 5 (10 percent),
        // leaving 45. The daily count limit reads 35 instead of the usual 30.
        assertTrue(shown.get(2).endsWith("| Gross value: 50 | Tax: -5 | Value: 45 | Click to select"), shown.get(2));
        assertTrue(shown.contains("  [48] minecraft:clock Daily: 0/35 | 0/10000"), shown.toString());
        assertTrue(shown.contains("  [51] minecraft:experience_bottle Double Recycle Weekend ×2.0"), shown.toString());

        assertTrue(run("click 0", "click 49", "click 11").contains("chat → Iris: Recycled 1 Pokémon and received 45."));
        // compareTo ignores scale; the balance ends at 52 even though the recycle message reports
        // 45.
        assertEquals(0, new BigDecimal("52").compareTo(mod().repository().points(player("Iris").method_5667())));

        assertEquals(List.of("feedback → Server: Manual event stopped."), run("console recycleadmin event stop"));
        assertEquals(List.of("feedback → Server: Active recycle event: none"), run("console recycleadmin event status"));
        assertEquals(List.of("error → Server: Unknown or disabled event: nope"), run("console recycleadmin event start nope"));
    }

    @Test
    void scheduledEventsFollowTheirDaysAndHours() throws IOException {
        // The clock is read in the America/Sao_Paulo zone, so these hours line up only if events
        // are judged in that zone too.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
        Path file = gameDir.resolve("config/zenretec/events/today.json");
        // At hour 14 this writes startHour 13 and endHour 14 for today, which must count as
        // active. At hour 0 it writes 23 and 0, a window across midnight.
        Files.writeString(file, "{\"id\":\"today\",\"multiplier\":3,\"days\":[\"" + now.getDayOfWeek() + "\"],\"startHour\":" + (now.getHour() + 23) % 24 + ",\"endHour\":" + now.getHour() + "}");
        run("console recycleadmin reload");
        assertEquals(List.of("feedback → Server: Active recycle event: today ×3"), run("console recycleadmin event status"));

        // At hour 14 this writes 16 to 17, a window not yet begun, so no event is active.
        Files.writeString(file, "{\"id\":\"today\",\"multiplier\":3,\"days\":[\"" + now.getDayOfWeek() + "\"],\"startHour\":" + (now.getHour() + 2) % 24 + ",\"endHour\":" + (now.getHour() + 3) % 24 + "}");
        run("console recycleadmin reload");
        assertEquals(List.of("feedback → Server: Active recycle event: none"), run("console recycleadmin event status"));
        // Deleting the file and reloading leaves the single event that the health count expects.
        Files.delete(file);
        run("console recycleadmin reload");
    }
}
