/*
 * Runs the weekly ranking cycle. At server start and on every 1200th tick call, it compares the
 * stored ranking_week meta value with the current week key from the recycle service, and when they
 * differ it closes the stored week. Closing a week pays the configured per-position rewards by
 * running server commands, optionally broadcasts the first-place entry, notifies the webhook, then
 * archives and clears that week's statistics. With durable payout protection on, a record key and
 * position that already has a payout record is not paid again.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.database.RecycleRepository;
import com.zenretec.integration.WebhookService;
import com.zenretec.model.RankingEntry;
import com.zenretec.model.WeeklyPayout;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

public final class SchedulerService {
    private final ConfigManager configs;
    private final RecycleRepository repository;
    private final WebhookService webhook;
    /**
     * Counts tick calls and is reset to zero each time the week check is reached.
     */
    private int ticks;

    public SchedulerService(ConfigManager configs, RecycleRepository repository, RecycleEventService events, WebhookService webhook) { this.configs = configs; this.repository = repository; this.webhook = webhook; }

    public void onServerStarted(MinecraftServer server) {
        repository.setMeta("last_started_at", Instant.now().toString());
        if (configs.operational()) ensureCurrentWeek(server); else ZenreTecMod.LOGGER.warn("Weekly scheduler is paused until ZenreTec configuration is valid.");
    }
    /**
     * The counter keeps advancing while configuration is invalid; only the week check is skipped.
     */
    public void tick(MinecraftServer server) { if (++ticks < 1200) return; ticks = 0; if (!configs.operational()) return; ensureCurrentWeek(server); }

    /**
     * Closes the stored week immediately, even if it is still the current one, and does not check
     * ranking.enabled. The record key gets a -manual- suffix with the current epoch milliseconds,
     * so its payout records stay distinct from those of an automatic close of the same week key.
     */
    public boolean forceRankingReset(MinecraftServer server) {
        if (!configs.operational()) return false;
        String desired = ZenreTecMod.context().recycle().weekKey();
        String stored = repository.meta("ranking_week", desired);
        finishWeek(server, stored, stored + "-manual-" + Instant.now().toEpochMilli());
        repository.setMeta("ranking_week", desired); return true;
    }

    private void ensureCurrentWeek(MinecraftServer server) {
        if (!configs.config().ranking.enabled) return;
        String desired = ZenreTecMod.context().recycle().weekKey();
        String stored = repository.meta("ranking_week", desired);
        // Because the stored value defaults to the desired key, a missing meta entry looks current
        // and no week is closed. The else branch then stores the key so later weeks can be
        // compared.
        if (!stored.equals(desired)) { finishWeek(server, stored, stored); repository.setMeta("ranking_week", desired); }
        else if (repository.meta("ranking_week", "").isBlank()) repository.setMeta("ranking_week", desired);
    }

    private void finishWeek(MinecraftServer server, String statisticsWeekKey, String recordKey) {
        // Reads enough ranking rows for both the display and the highest rewarded position,
        // clamped to 1..1000. With 10 displayed and a reward at position 25, 25 rows are read.
        int operationalMaximum = Math.max(configs.config().ranking.displayedPositions, configs.config().ranking.rewards.stream().mapToInt(reward -> reward.position).max().orElse(0));
        int limit = Math.max(1, Math.min(1_000, operationalMaximum));
        List<RankingEntry> winners = repository.ranking(statisticsWeekKey, limit);
        // A reward whose position has no ranked entry, such as position 3 with only two players
        // ranked, is not paid.
        for (var reward : configs.config().ranking.rewards) winners.stream().filter(entry -> entry.position() == reward.position).findFirst().ifPresent(entry -> payRankingReward(server, recordKey, entry, reward));
        if (configs.config().ranking.broadcastWinners && !winners.isEmpty()) {
            RankingEntry first = winners.getFirst();
            // The broadcast goes through the same placeholder rendering, including the
            // leading-slash strip, and turns & into the § formatting prefix.
            String message = rankingPlaceholders(configs.config().ranking.broadcastMessage, first, recordKey).replace('&', '§');
            server.method_3760().method_43514(class_2561.method_43470(message), false);
        }
        webhook.weeklyWinners(recordKey, winners);
        // Runs last, after payouts and notifications. It uses the statistics key for the data
        // being cleared and the record key for the archive.
        repository.archiveAndClearWeek(statisticsWeekKey, recordKey, winners);
    }

    private void payRankingReward(MinecraftServer server, String recordKey, RankingEntry winner, ModConfig.RankingReward reward) {
        // Null and blank commands are dropped and the rest trimmed. With no commands left, no
        // payout record is reserved either.
        List<String> commands = reward.commands == null ? List.of() : reward.commands.stream().filter(command -> command != null && !command.isBlank()).map(String::trim).toList();
        if (commands.isEmpty()) return;

        if (configs.config().ranking.durablePayoutProtection) {
            // Reserve a durable payout record before the first command runs; an existing record skips the payout.
            boolean reserved = repository.beginWeeklyPayout(recordKey, winner);
            if (!reserved) {
                Optional<WeeklyPayout> existing = repository.weeklyPayout(recordKey, winner.position());
                ZenreTecMod.LOGGER.warn("Skipped weekly payout {} #{} because a durable record already exists: {}", recordKey, winner.position(), existing.map(WeeklyPayout::status).orElse("UNKNOWN"));
                return;
            }
        }

        class_2168 source = server.method_3739().method_9217().method_9206(4);
        int executed = 0;
        String failureReason = "";
        for (String rawCommand : commands) {
            String command = rankingPlaceholders(rawCommand, winner, recordKey);
            try {
                int result = server.method_3734().method_9235().execute(command, source);
                executed++;
                // Progress is saved after each command that returns, including one with a zero
                // result. A command that throws is not counted.
                if (configs.config().ranking.durablePayoutProtection) repository.updateWeeklyPayoutProgress(recordKey, winner.position(), executed);
                // When stopOnCommandFailure is off, later commands still run, and failureReason
                // keeps only the last failure.
                if (configs.config().ranking.zeroCommandResultIsFailure && result <= 0) {
                    failureReason = "zero_result:" + command;
                    ZenreTecMod.LOGGER.error("Weekly ranking command returned zero: '{}'", command);
                    if (configs.config().ranking.stopOnCommandFailure) break;
                }
            } catch (Exception exception) {
                failureReason = "command_exception:" + command;
                ZenreTecMod.LOGGER.error("Weekly ranking reward command failed: '{}'", command, exception);
                if (configs.config().ranking.stopOnCommandFailure) break;
            }
        }

        // Without durable protection nothing is recorded. With it, the record is completed or
        // failed along with the number of commands that ran.
        if (!configs.config().ranking.durablePayoutProtection) return;
        if (failureReason.isBlank()) repository.completeWeeklyPayout(recordKey, winner.position(), executed);
        else repository.failWeeklyPayout(recordKey, winner.position(), executed, failureReason);
    }

    /**
     * Replaces each placeholder with the winner's values and trims the result, then strips leading
     * slashes, so " //give {player} x" becomes "give Name x" for a player named Name.
     */
    private String rankingPlaceholders(String command, RankingEntry winner, String recordKey) {
        String rendered = command
                .replace("{player}", winner.playerName())
                .replace("{player_uuid}", winner.playerUuid().toString())
                .replace("{position}", String.valueOf(winner.position()))
                .replace("{weekly_reward}", winner.totalReward().toPlainString())
                .replace("{weekly_count}", String.valueOf(winner.recycleCount()))
                .replace("{weekly_best}", winner.bestReward().toPlainString())
                .replace("{week_key}", recordKey)
                .trim();
        while (rendered.startsWith("/")) rendered = rendered.substring(1).trim();
        return rendered;
    }
}
