/*
 * Checks the webhook by pointing its URL at a local HTTP listener and reading the JSON bodies it
 * receives. A single recycle must post a message naming the player, species, value and transaction
 * ID from the history. A manual ranking reset then posts the weekly ranking for the current week
 * key. The listener is stopped in finally so a failed assertion doesn't leave it bound.
 */
package com.zenretec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebhookTest extends ServerTestBase {
    @Test
    void eachRecycleAndEachWeeklyClosePostsAJsonMessage() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back into the webhook URL.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with -1 sends no response body; each request body is queued in arrival order.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        try {
            configure("webhook.enabled", true, "webhook.logTransactions", true,
                    "webhook.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/hook");
            run("join Ash 0", "catch cobblemon:magikarp 5", "/recycle", "click 0", "click 49", "click 11");
            String id = mod().repository().history(player("Ash").method_5667(), 1, 0).getFirst().transactionId();
            // Waits up to ten seconds for the first post; if none comes, poll gives null and
            // parsing fails the test.
            JsonObject message = JsonParser.parseString(received.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
            assertEquals("ZenreTec", message.get("username").getAsString());
            // The transaction ID in the message is the one stored on the player's newest history
            // entry.
            assertEquals("✅ **Ash** recycled **Magikarp** (`cobblemon:magikarp`) for **23**. ID: `" + id + "`", message.get("content").getAsString());

            // A manual reset closes the week with a key made of the week key and "-manual-", and
            // posts the ranking.
            run("console recycleadmin ranking reset");
            String weekly = JsonParser.parseString(received.poll(10, TimeUnit.SECONDS)).getAsJsonObject().get("content").getAsString();
            assertTrue(weekly.startsWith("🏆 **ZenreTec weekly ranking — " + mod().recycle().weekKey() + "-manual-"), weekly);
            // The ranking lists the one recycle: 23 points from one Pokémon.
            assertTrue(weekly.endsWith("**\n1. Ash — 23 (count: 1)\n"), weekly);
        } finally {
            listener.stop(0);
        }
    }
}
