/*
 * Starts its own server in a fresh temp folder, apart from the shared test base, to check the
 * first start. It writes default config, species, event and language files and a database, answers
 * a player command, then closes the database when the server stops.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startWritesDefaultsOpensTheDatabaseAndAnswersCommandsThenCloses() {
        List<String> output = new ArrayList<>();
        // Constructing the example server starts the mod, which must write all these files before
        // returning.
        ExampleServer example = new ExampleServer(gameDir, output::add);
        Path config = gameDir.resolve("config/zenretec");
        for (String file : List.of("config.json", "species/default-values.json", "events/double-weekend.json",
                "lang/en_us.json", "lang/pt_br.json", "lang/es_es.json", "data/zenretec.db")) {
            assertTrue(Files.exists(config.resolve(file)), file);
        }
        example.handle("join Ash 0");
        example.handle("/recycle points");
        assertTrue(output.contains("chat → Ash: Recycle Points: 0"), output.toString());

        example.server().stop();
        // The mod's context stays reachable after stop, and its repository's health check fails
        // because the database is closed.
        assertFalse(ZenreTecMod.context().repository().healthCheck());
    }
}
