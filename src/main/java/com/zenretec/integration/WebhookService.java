/*
 * Posts short text messages about recycling transactions and weekly ranking winners to a
 * configured Discord webhook URL. Each public method checks its own config flag, then send checks
 * the shared enabled flag and URL and queues the POST on a single background thread, so messages
 * go out one at a time in call order and callers never wait on the network. Failures and non-2xx
 * replies are only logged. close stops new work from being accepted while letting queued messages
 * run.
 */
package com.zenretec.integration;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RankingEntry;
import com.zenretec.model.RecycleQuote;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3222;

public final class WebhookService {
    private final ConfigManager configs;
    /**
     * One daemon thread: pending webhooks don't keep the JVM alive, and requests are sent strictly
     * in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ZenreTec-Webhook");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The client keeps its own default executor: given the single webhook thread, whose task
     * blocks in send, its response handling would never run and no request would complete.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public WebhookService(ConfigManager configs) {
        this.configs = configs;
    }

    /**
     * Config is read on every call rather than held here, so the current logTransactions value
     * always applies.
     */
    public void transaction(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
        if (!configs.config().webhook.logTransactions) {
            return;
        }
        String content = "✅ **" + player.method_7334().getName() + "** recycled **" + pokemon.displayName()
                + "** (`" + pokemon.speciesId() + "`) for **" + quote.finalValue()
                + "**. ID: `" + transactionId + "`";
        send(content);
    }

    public void weeklyWinners(String weekKey, List<RankingEntry> winners) {
        // An empty winner list sends nothing; each line reads like "1. Name — 500 (count: 3)".
        if (!configs.config().webhook.logWeeklyWinners || winners.isEmpty()) {
            return;
        }
        StringBuilder content = new StringBuilder("🏆 **ZenreTec weekly ranking — ")
                .append(weekKey).append("**\n");
        for (RankingEntry entry : winners) {
            content.append(entry.position()).append(". ").append(entry.playerName())
                    .append(" — ").append(entry.totalReward())
                    .append(" (count: ").append(entry.recycleCount()).append(")\n");
        }
        send(content.toString());
    }

    private void send(String content) {
        // The webhook section is captured at submission, so the queued task uses the URL and
        // username in effect then, even if config() later returns a new object.
        ModConfig.Webhook config = configs.config().webhook;
        if (!config.enabled || config.url == null || config.url.isBlank()) {
            return;
        }
        executor.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("username", config.username);
                // Content longer than 1900 characters is cut to its first 1900, keeping it under
                // Discord's 2000-character message limit.
                body.addProperty("content", content.length() > 1900 ? content.substring(0, 1900) : content);
                // URI.create throws on a malformed URL; that lands in the catch below and is
                // logged like any send failure.
                HttpRequest request = HttpRequest.newBuilder(URI.create(config.url))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                // Blocks the webhook thread until a response or the 8 second request timeout; the
                // body is discarded because only the status code is checked.
                HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    ZenreTecMod.LOGGER.warn("Discord webhook returned HTTP {}", response.statusCode());
                }
            } catch (Exception exception) {
                ZenreTecMod.LOGGER.warn("Unable to send ZenreTec webhook", exception);
            }
        });
    }

    /**
     * Queued messages still finish, but a send after this throws RejectedExecutionException from
     * execute.
     */
    public void close() {
        executor.shutdown();
    }
}
