/*
 * Recycles a player's selected Pokemon in one batch. recycle validates every selection up front,
 * checks the daily limits against the whole batch, then runs executeTransaction for each in order
 * and stops at the first failure. Each single transaction moves its repository record through a
 * chain of stages (pending, removed, reward pending, reward applied, completed), so a failed
 * reward or an exception can restore the Pokemon, roll back the reward, or leave the record for
 * manual review. A per-player lock map allows one batch per player at a time, and a cooldown map,
 * written only after at least one success, spaces batches out. Day and week keys for limits,
 * rankings and transaction ids all come from the configured time zone.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.api.ZenreTecApi;
import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.database.RecycleRepository;
import com.zenretec.integration.CobblemonBridge;
import com.zenretec.integration.WebhookService;
import com.zenretec.language.LanguageService;
import com.zenretec.model.DailyUsage;
import com.zenretec.model.PokemonHandle;
import com.zenretec.model.RecycleQuote;
import com.zenretec.model.RecycleResult;
import com.zenretec.model.RewardOutcome;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_3222;

public final class RecycleService {
    private final ConfigManager configs;
    private final RecycleRepository repository;
    private final LanguageService language;
    private final CobblemonBridge cobblemon;
    private final ValueCalculator calculator;
    private final EconomyService economy;
    private final WebhookService webhook;
    private final AuditService audit;
    /**
     * One lock per player UUID, created on demand. At the end of a batch the entry is removed when
     * no thread is waiting, so an entry normally exists only while that player's batch runs.
     */
    private final Map<UUID, ReentrantLock> playerLocks = new ConcurrentHashMap<>();
    /**
     * Maps each player UUID to the epoch-millisecond time at which its cooldown ends.
     * recordCompleted writes it, and the next recycle call clears it once it has expired.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public RecycleService(ConfigManager configs, RecycleRepository repository, LanguageService language, CobblemonBridge cobblemon, ValueCalculator calculator, EconomyService economy, WebhookService webhook, AuditService audit) {
        this.configs = configs; this.repository = repository; this.language = language; this.cobblemon = cobblemon; this.calculator = calculator; this.economy = economy; this.webhook = webhook; this.audit = audit;
    }

    /**
     * Returns a failure without changing anything in these cases: bad configuration, empty
     * selection, oversize selection (counted before duplicates are removed), an active cooldown,
     * or a batch already running for the player. Otherwise the result counts only finished
     * transactions. For example, if the third of five fails, it reports two ids, their summed
     * value and the third one's failure message.
     */
    public RecycleResult recycle(class_3222 player, Collection<UUID> pokemonUuids) {
        if (configs.config().transactions.disableWhenConfigurationInvalid && !configs.operational()) return RecycleResult.failure("configuration_invalid");
        if (pokemonUuids.isEmpty()) return RecycleResult.failure("nothing_selected");
        if (pokemonUuids.size() > configs.config().protections.maximumPerTransaction) return RecycleResult.failure("transaction_failed");
        long now = System.currentTimeMillis();
        Long until = cooldowns.get(player.method_5667());
        if (until != null && now < until) return RecycleResult.failure("cooldown");
        // The two-argument remove deletes the expired entry only if it still holds the value just
        // read, so a cooldown written meanwhile by another batch survives.
        if (until != null) cooldowns.remove(player.method_5667(), until);
        ReentrantLock lock = playerLocks.computeIfAbsent(player.method_5667(), ignored -> new ReentrantLock());
        // tryLock never waits, so a second concurrent request from the same player fails at once
        // instead of queuing behind the first.
        if (!lock.tryLock()) return RecycleResult.failure("transaction_failed");
        // A lock that a finishing batch has just dropped from the map is no longer the player's.
        if (playerLocks.get(player.method_5667()) != lock) { lock.unlock(); return RecycleResult.failure("transaction_failed"); }

        // Declared outside the try so the catch block can still record and report whatever already
        // completed.
        List<String> succeeded = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        try {
            List<PokemonHandle> verified = new ArrayList<>();
            List<RecycleQuote> quotes = new ArrayList<>();
            // Final checks happen before the first irreversible removal.
            for (UUID uuid : new LinkedHashSet<>(pokemonUuids)) {
                if (configs.config().protections.blockProtected && repository.isPokemonProtected(player.method_5667(), uuid) && !ZenreTecMod.context().permissions().has(player, configs.config().permissions.bypassProtected)) return RecycleResult.failure("protected_blocked");
                if (configs.config().transactions.preventDuplicatePokemonRewards && repository.hasProcessedPokemon(uuid)) return RecycleResult.failure("already_recycled");
                Optional<PokemonHandle> handle = cobblemon.find(player, uuid);
                if (handle.isEmpty()) return RecycleResult.failure("invalid_pokemon");
                RecycleQuote quote = calculator.quote(player, handle.get().snapshot());
                if (!quote.allowed()) return RecycleResult.failure(quote.denialReason());
                // allMatch stops at the first listener that vetoes, and is true when no listeners
                // are registered.
                boolean externallyAllowed = ZenreTecApi.listeners().stream().allMatch(listener -> listener.beforeRecycle(player, handle.get().snapshot(), quote));
                if (!externallyAllowed) return RecycleResult.failure("transaction_failed");
                verified.add(handle.get());
                quotes.add(quote);
            }
            // Limits are checked against the whole batch. With 8 recycled today, a count limit of
            // 10 and 3 selected, 8 + 3 = 11 exceeds 10 and nothing is recycled. The reward check
            // works the same way, using today's total plus the batch value.
            BigDecimal batchValue = quotes.stream().map(RecycleQuote::finalValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            DailyUsage usage = repository.dailyUsage(player.method_5667(), usageDate());
            Limit limit = limit(player);
            if (configs.config().dailyLimits.enabled && (usage.count() + verified.size() > limit.count || usage.reward().add(batchValue).compareTo(limit.reward) > 0)) return RecycleResult.failure("daily_limit");

            // verified and quotes were filled in step, so index i pairs each handle with its own
            // quote.
            for (int i = 0; i < verified.size(); i++) {
                PokemonHandle handle = verified.get(i);
                RecycleQuote quote = quotes.get(i);
                SingleTransaction result = executeTransaction(player, handle, quote);
                if (!result.success) {
                    // The cooldown and event commands still apply to the transactions that
                    // finished before this one.
                    recordCompleted(player, succeeded, total);
                    return partialFailure(succeeded, total, result.message);
                }
                succeeded.add(result.transactionId);
                total = total.add(quote.finalValue());
            }
            recordCompleted(player, succeeded, total);
            return new RecycleResult(true, succeeded.size(), total, List.copyOf(succeeded), "recycled");
        } catch (Exception exception) {
            recordCompleted(player, succeeded, total);
            ZenreTecMod.LOGGER.error("Unexpected recycle transaction failure for {}", player.method_7334().getName(), exception);
            audit.error("Unexpected batch failure player=" + player.method_7334().getName() + " error=" + exception.getMessage());
            return succeeded.isEmpty() ? RecycleResult.failure("transaction_failed") : partialFailure(succeeded, total, "transaction_failed");
        } finally {
            // The lock entry is dropped while still held, only when nobody is waiting, and only if
            // it is still this lock, which keeps the map from growing with every player.
            if (!lock.hasQueuedThreads()) playerLocks.remove(player.method_5667(), lock);
            lock.unlock();
        }
    }

    /**
     * Runs one Pokemon through serialization, the pending record, removal, reward and completion,
     * marking each stage in the repository. The flags removed and rewardApplied record how far it
     * got, so the catch block undoes exactly those steps. The serialized copy is a second way to
     * restore the Pokemon when restoring the live handle returns false.
     */
    private SingleTransaction executeTransaction(class_3222 player, PokemonHandle handle, RecycleQuote quote) {
        String transactionId = transactionId();
        boolean removed = false;
        boolean rewardApplied = false;
        String serialized = "";
        try {
            audit.debug("Transaction " + transactionId + " stage=SERIALIZE player=" + player.method_7334().getName() + " pokemon=" + handle.snapshot().uuid());
            serialized = cobblemon.serialize(player, handle.pokemon());
            // A missing or blank copy stops the transaction here, before any record is written or
            // anything is removed.
            if (serialized == null || serialized.isBlank()) {
                audit.error("SERIALIZATION_FAILED transaction=" + transactionId + " player=" + player.method_7334().getName() + " pokemon=" + handle.snapshot().speciesId());
                return SingleTransaction.failure("transaction_failed");
            }
            // The pending record, which holds the serialized copy, is written before removal, so
            // the Pokemon is on record before it is taken from the player.
            repository.insertPending(transactionId, player.method_5667(), player.method_7334().getName(), handle.snapshot(), quote, serialized, handle.source(), Instant.now());
            audit.transaction("CREATED transaction=" + transactionId + " player=" + player.method_7334().getName() + " pokemon=" + handle.snapshot().speciesId() + " uuid=" + handle.snapshot().uuid());
            // If removal fails, nothing has changed for the player. The record is closed as FAILED
            // (or deleted) and the batch stops with invalid_pokemon.
            if (!cobblemon.remove(handle)) { failOrDelete(transactionId, "FAILED", "remove_failed", "NONE"); return SingleTransaction.failure("invalid_pokemon"); }
            removed = true;
            repository.markTransaction(transactionId, "POKEMON_REMOVED", "", "NONE");
            audit.debug("Transaction " + transactionId + " stage=POKEMON_REMOVED");
            repository.markTransaction(transactionId, "REWARD_PENDING", "", "UNKNOWN");
            audit.debug("Transaction " + transactionId + " stage=REWARD_PENDING value=" + quote.finalValue());
            RewardOutcome rewardOutcome = economy.reward(player, handle.snapshot(), quote, transactionId);
            if (!rewardOutcome.success()) {
                // Tries the live handle first, and falls back to the serialized copy only when
                // that returns false.
                boolean restored = cobblemon.restore(handle) || cobblemon.restoreSerialized(player, handle.source(), serialized);
                // Compensation counts as safe when it was never attempted or it succeeded. The
                // branches below map the pair (restored, safe) as follows: both true closes or
                // deletes the record; restored but unsafe goes to manual review; safe but not
                // restored becomes FAILED_RESTORE; neither goes to manual review.
                boolean compensationSafe = !rewardOutcome.compensationAttempted() || rewardOutcome.compensationSucceeded();
                String reason = "economy_failed:" + rewardOutcome.failureReason();
                if (restored && compensationSafe) {
                    repository.markRestored(transactionId, reason);
                    if (!configs.config().audit.retainFailedTransactions) repository.deleteTransaction(transactionId);
                } else if (restored) {
                    repository.markTransaction(transactionId, "MANUAL_REVIEW", reason + ":compensation_failed", "UNKNOWN");
                } else if (compensationSafe) {
                    repository.markTransaction(transactionId, "FAILED_RESTORE", reason, "ROLLED_BACK");
                } else {
                    repository.markTransaction(transactionId, "MANUAL_REVIEW", reason + ":restore_and_compensation_failed", "UNKNOWN");
                }
                audit.error("REWARD_FAILED transaction=" + transactionId + " restored=" + restored + " compensated=" + compensationSafe + " externalCommands=" + rewardOutcome.externalCommandsExecuted() + " player=" + player.method_7334().getName() + " reason=" + rewardOutcome.failureReason());
                // Only a clean restore reports economy_failed. Any other outcome reports
                // recovery_manual_review.
                return SingleTransaction.failure(restored && compensationSafe ? "economy_failed" : "recovery_manual_review");
            }
            rewardApplied = true;
            repository.markTransaction(transactionId, "REWARD_APPLIED", "", "APPLIED");
            // A false result from completeTransaction is turned into an exception, so the catch
            // block rolls back the reward just applied and restores the Pokemon. The last argument
            // passes the duplicate-prevention setting along.
            boolean completed = repository.completeTransaction(transactionId, handle.snapshot().uuid(), player.method_5667(), player.method_7334().getName(), usageDate(), weekKey(), quote.finalValue(), configs.config().transactions.preventDuplicatePokemonRewards);
            if (!completed) throw new IllegalStateException("duplicate_pokemon_uuid:" + handle.snapshot().uuid());
            audit.debug("Transaction " + transactionId + " stage=COMPLETED");
            audit.transaction("COMPLETED transaction=" + transactionId + " player=" + player.method_7334().getName() + " reward=" + quote.finalValue());
            // Listeners and the webhook run only after the transaction is committed as complete, so
            // a failure in them is logged and does not undo it.
            try {
                ZenreTecApi.listeners().forEach(listener -> listener.afterRecycle(player, handle.snapshot(), quote, transactionId));
                webhook.transaction(player, handle.snapshot(), quote, transactionId);
            } catch (Exception listenerException) {
                ZenreTecMod.LOGGER.error("Post-recycle listener failed for transaction {}", transactionId, listenerException);
            }
            return SingleTransaction.success(transactionId);
        } catch (Exception exception) {
            // Both flags start as true when their step never happened. A reward never applied
            // needs no rollback, and a Pokemon never removed counts as restored.
            boolean rewardRolledBack = true;
            if (rewardApplied) {
                try { rewardRolledBack = economy.rollbackApplied(player, handle.snapshot(), quote, transactionId); }
                catch (Exception rollbackException) { rewardRolledBack = false; exception.addSuppressed(rollbackException); }
            }
            boolean restored = !removed;
            if (removed) {
                try {
                    // Restore failures are attached to the original exception instead of being
                    // thrown, so the record state below is still written.
                    restored = cobblemon.restore(handle) || (!serialized.isBlank() && cobblemon.restoreSerialized(player, handle.source(), serialized));
                } catch (Exception restoreException) { exception.addSuppressed(restoreException); }
            }
            try {
                // Reaching the final else means the Pokemon was never removed and no reward needs
                // rollback, so the record closes as a plain failure.
                if (restored && removed && rewardRolledBack) repository.markRestored(transactionId, "transaction_exception");
                else if (!restored) repository.markTransaction(transactionId, "FAILED_RESTORE", "transaction_exception", rewardApplied ? "APPLIED" : "UNKNOWN");
                else if (!rewardRolledBack) repository.markTransaction(transactionId, "MANUAL_REVIEW", "reward_rollback_failed", "APPLIED");
                else failOrDelete(transactionId, "FAILED", "transaction_exception", "NONE");
            } catch (Exception databaseException) { exception.addSuppressed(databaseException); }
            ZenreTecMod.LOGGER.error("Recycle transaction {} failed", transactionId, exception);
            audit.error("TRANSACTION_EXCEPTION transaction=" + transactionId + " restored=" + restored + " rewardRolledBack=" + rewardRolledBack + " error=" + exception.getMessage());
            return SingleTransaction.failure(restored && rewardRolledBack ? "transaction_failed" : "recovery_manual_review");
        }
    }

    /**
     * Marks the record with the given status, then deletes it unless failed transactions are
     * retained. With retention off, no row remains for it.
     */
    private void failOrDelete(String id, String status, String reason, String rewardState) { repository.markTransaction(id, status, reason, rewardState); if (!configs.config().audit.retainFailedTransactions) repository.deleteTransaction(id); }
    /**
     * Does nothing unless at least one transaction finished. It starts the cooldown (30 configured
     * seconds gives now + 30000 ms) and, if an event is active, passes the completed count and
     * total to that event's commands.
     */
    private void recordCompleted(class_3222 player, List<String> completed, BigDecimal total) {
        if (completed.isEmpty()) return;
        cooldowns.put(player.method_5667(), System.currentTimeMillis() + configs.config().protections.cooldownSeconds * 1000L);
        ZenreTecMod.context().events().active().ifPresent(event -> economy.executeEventCommands(player, event, completed.size(), total));
    }
    private RecycleResult partialFailure(List<String> completed, BigDecimal total, String message) { return new RecycleResult(false, completed.size(), total, List.copyOf(completed), message); }

    public boolean isProtected(class_3222 player, UUID uuid) { return repository.isPokemonProtected(player.method_5667(), uuid); }
    /**
     * Applies the same protection rule that recycle applies per Pokemon: blocking must be enabled,
     * the Pokemon protected, and the bypass permission missing.
     */
    public boolean protectedBlocks(class_3222 player, UUID uuid) { return configs.config().protections.blockProtected && isProtected(player, uuid) && !ZenreTecMod.context().permissions().has(player, configs.config().permissions.bypassProtected); }
    public DailyUsage usage(class_3222 player) { return repository.dailyUsage(player.method_5667(), usageDate()); }
    /**
     * Starts from the base limits and raises count and reward separately to the highest values of
     * any permission tier the player holds. An active event then adds its bonus to the count only.
     * Example: base 10 and 100, a held tier of 25 and 500, and an event bonus of 5 give Limit(30,
     * 500).
     */
    public Limit limit(class_3222 player) {
        ModConfig.DailyLimits limits = configs.config().dailyLimits; int count = limits.maximumPokemon; BigDecimal reward = limits.maximumReward;
        for (ModConfig.LimitPermission permission : limits.permissions) if (ZenreTecMod.context().permissions().has(player, permission.permission)) { count = Math.max(count, permission.maximumPokemon); reward = reward.max(permission.maximumReward); }
        int eventBonus = ZenreTecMod.context().events().active().map(event -> event.dailyLimitBonus).orElse(0);
        return new Limit(count + eventBonus, reward);
    }
    /**
     * The usage day begins at the reset hour, clamped to 0..23. With resetHour 6, a call at 03:00
     * belongs to the previous calendar date and a call at 06:00 to today.
     */
    public LocalDate usageDate() { ZonedDateTime now = ZonedDateTime.now(zone()); int hour = Math.max(0, Math.min(23, configs.config().dailyLimits.resetHour)); return now.getHour() < hour ? now.toLocalDate().minusDays(1) : now.toLocalDate(); }
    /**
     * Returns the ISO date on which the ranking week starts: the most recent reset day, stepped
     * back one more week when today is the reset day but before the reset hour. An unknown day
     * name falls back to MONDAY. With a Sunday reset at 12, Sunday 10:00 maps to the Sunday seven
     * days earlier, while Sunday 12:00 maps to today.
     */
    public String weekKey() {
        ZonedDateTime now = ZonedDateTime.now(zone()); DayOfWeek day; try { day = DayOfWeek.valueOf(configs.config().ranking.resetDay.toUpperCase(Locale.ROOT)); } catch (Exception ignored) { day = DayOfWeek.MONDAY; }
        int hour = Math.max(0, Math.min(23, configs.config().ranking.resetHour)); LocalDate date = now.toLocalDate().with(TemporalAdjusters.previousOrSame(day));
        if (now.getDayOfWeek() == day && now.getHour() < hour) date = date.minusWeeks(1); return date.toString();
    }
    /**
     * Builds "RCY-", the zone's date as yyyyMMdd, a dash, and an uppercased hex run from a random
     * UUID. The length is clamped to 6..32, which the 32 hex digits of a dashless UUID always
     * cover. A length of 8 gives the form RCY-yyyyMMdd-1A2B3C4D.
     */
    private String transactionId() {
        int length = Math.max(6, Math.min(32, configs.config().transactions.transactionIdRandomLength));
        String random = UUID.randomUUID().toString().replace("-", "").substring(0, length).toUpperCase(Locale.ROOT);
        return "RCY-" + LocalDate.now(zone()).toString().replace("-", "") + "-" + random;
    }
    /**
     * An unknown or unparsable zone id falls back to UTC instead of failing the caller.
     */
    private ZoneId zone() { try { return ZoneId.of(configs.config().timezone); } catch (Exception ignored) { return ZoneId.of("UTC"); } }
    public record Limit(int count, BigDecimal reward) {}
    /**
     * Outcome of one executeTransaction. Success carries the id with an empty message; failure
     * carries a message key with an empty id.
     */
    private record SingleTransaction(boolean success, String transactionId, String message) {
        static SingleTransaction success(String id) { return new SingleTransaction(true, id, ""); }
        static SingleTransaction failure(String message) { return new SingleTransaction(false, "", message); }
    }
}
