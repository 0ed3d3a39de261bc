package com.zenretec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.ExampleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod on the stand-in server through the example, in a fresh game folder per test
 * class (each class runs in its own JVM). The default event is moved to a day three days away, so
 * values do not depend on the weekday the tests run on, and it can still be started by hand.
 */
public abstract class ServerTestBase {
    /**
     * This folder is static, so every test in a class sees the same config and database. Tests put
     * back what they change.
     */
    @TempDir
    protected static Path gameDir;
    protected static final List<String> OUTPUT = new ArrayList<>();
    protected static ExampleServer example;

    @BeforeAll
    static void startServer() throws IOException {
        Path event = gameDir.resolve("config/zenretec/events/double-weekend.json");
        Files.createDirectories(event.getParent());
        // plus wraps around the week: FRIDAY plus 3 gives MONDAY.
        String day = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).getDayOfWeek().plus(3).name();
        Files.writeString(event, "{\"id\":\"double_weekend\",\"multiplier\":2.0,\"taxOverride\":10,\"dailyLimitBonus\":5,\"days\":[\"" + day + "\"],\"rewardCommands\":[\"recycleadmin points give {player} 7\"]}");
        example = new ExampleServer(gameDir, OUTPUT::add);
    }

    /** Runs input lines as a person types them and returns what the server showed meanwhile. */
    protected static List<String> run(String... lines) {
        // Marks where this call's output starts, so earlier lines are not returned.
        int from = OUTPUT.size();
        for (String line : lines) {
            example.handle(line);
        }
        // A copy, so output from later calls does not change the returned list.
        return List.copyOf(OUTPUT.subList(from, OUTPUT.size()));
    }

    protected static ZenreTecContext mod() {
        return ZenreTecMod.context();
    }

    protected static class_3222 player(String name) {
        return example.server().method_3760().player(name);
    }

    /** Sets values of config.json (pairs of a path like "economy.mode" and a value) and reloads it as an admin does. */
    protected static List<String> configure(Object... pathsAndValues) throws IOException {
        Path file = gameDir.resolve("config/zenretec/config.json");
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Arguments must come in path/value pairs. An odd count throws on the missing value.
        for (int pair = 0; pair < pathsAndValues.length; pair += 2) {
            JsonObject section = root;
            String[] keys = ((String) pathsAndValues[pair]).split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                // Every section before the last key must already exist. A missing one gives null,
                // and the next step throws.
                section = section.getAsJsonObject(keys[i]);
            }
            // Gson turns lists into JSON arrays and keeps numbers and booleans as they are.
            section.add(keys[keys.length - 1], new Gson().toJsonTree(pathsAndValues[pair + 1]));
        }
        Files.writeString(file, root.toString());
        return run("console recycleadmin reload");
    }
}
