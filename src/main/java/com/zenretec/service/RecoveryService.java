/*
 * Restores Pokémon from incomplete recycle transactions kept in the repository, reversing any
 * reward that may have been paid for them. At server start, onServerStarted marks each recoverable
 * transaction RECOVERY_PENDING and purges old failed records. recoverPlayer later runs the shared
 * recover routine for one joining player, and restoreTransaction runs it for an administrator with
 * manual set to true. recover settles the reward first, then checks whether the Pokémon already
 * exists before deserializing it, so it never adds a duplicate; every branch records its outcome
 * in the repository and the audit log.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;
import com.zenretec.database.RecycleRepository;
import com.zenretec.integration.CobblemonBridge;
import com.zenretec.language.LanguageService;
import com.zenretec.model.RecoverableTransaction;

import java.time.Instant;
import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class RecoveryService {
    private final ConfigManager configs;
    private final RecycleRepository repository;
    private final CobblemonBridge cobblemon;
    private final EconomyService economy;
    private final LanguageService language;
    private final AuditService audit;

    public RecoveryService(ConfigManager configs, RecycleRepository repository, CobblemonBridge cobblemon, EconomyService economy, LanguageService language, AuditService audit) {
        this.configs = configs;
        this.repository = repository;
        this.cobblemon = cobblemon;
        this.economy = economy;
        this.language = language;
        this.audit = audit;
    }

    /**
     * When automaticRecovery is off, this only logs a warning, so neither queuing nor the purge of
     * old failed transactions happens.
     */
    public void onServerStarted(MinecraftServer server) {
        if (!configs.config().transactions.automaticRecovery) {
            ZenreTecMod.LOGGER.warn("Automatic ZenreTec transaction recovery is disabled by configuration.");
            return;
        }
        // Incomplete transactions are only queued here; the actual recovery runs when each player joins.
        List<RecoverableTransaction> pending = repository.recoverableTransactions();
        for (RecoverableTransaction transaction : pending) {
            repository.markTransaction(transaction.transactionId(), "RECOVERY_PENDING", transaction.failureReason(), transaction.rewardState());
        }
        if (!pending.isEmpty()) {
            ZenreTecMod.LOGGER.warn("ZenreTec found {} incomplete transaction(s). They will be recovered when each player joins.", pending.size());
            audit.error("Startup recovery queued transactions=" + pending.size());
        }
        // Retention is clamped to at least one day, so a configured 0 or -5 gives a cutoff of now
        // minus 86,400 seconds. The long literal keeps the product out of int range limits: 30,000
        // days is 2,592,000,000 seconds, which would overflow an int.
        int retentionDays = Math.max(1, configs.config().audit.retentionDays);
        int purged = repository.purgeOldFailedTransactions(Instant.now().minusSeconds(retentionDays * 86_400L));
        if (purged > 0) {
            audit.transaction("Purged old failed/restored transactions=" + purged);
        }
    }

    /**
     * Both automaticRecovery and recoverWhenPlayerJoins must be on. ALREADY_PRESENT counts as
     * recovered. RESTORED_REWARD_UNVERIFIED cannot occur here, because recover with manual false
     * returns MANUAL_REVIEW whenever reward rollback is unverified.
     */
    public void recoverPlayer(class_3222 player) {
        if (!configs.config().transactions.automaticRecovery || !configs.config().transactions.recoverWhenPlayerJoins) {
            return;
        }
        int recovered = 0;
        int manualReview = 0;
        for (RecoverableTransaction transaction : repository.recoverableTransactions(player.method_5667())) {
            RecoveryResult result = recover(player, transaction, false);
            if (result == RecoveryResult.RESTORED || result == RecoveryResult.ALREADY_PRESENT) {
                recovered++;
            }
            if (result == RecoveryResult.MANUAL_REVIEW) {
                manualReview++;
            }
        }
        if (recovered > 0) {
            player.method_43496(language.text(player, "recovery_completed", "count", recovered));
        }
        if (manualReview > 0) {
            player.method_43496(language.text(player, "recovery_manual_review", "count", manualReview));
        }
    }

    /**
     * Returns NOT_FOUND both for an unknown id and for a transaction owned by another player,
     * because the filter empties the Optional. A restoredAt of null or Instant.EPOCH counts as not
     * yet restored. Any other instant is refused as ALREADY_PRESENT without touching the
     * repository, and MANUAL_REVIEW from recover is reported as FAILED.
     */
    public RestoreResult restoreTransaction(class_3222 player, String transactionId, String administrator) {
        return repository.transaction(transactionId)
                .filter(transaction -> transaction.playerUuid().equals(player.method_5667()))
                .map(transaction -> {
                    if (transaction.restoredAt() != null && !transaction.restoredAt().equals(Instant.EPOCH)) {
                        // Manual restoration refuses transactions that were already restored.
                        audit.admin("Manual restore refused because transaction was already restored admin=" + administrator + " transaction=" + transactionId);
                        return RestoreResult.ALREADY_PRESENT;
                    }
                    RecoveryResult result = recover(player, transaction, true);
                    audit.admin("Manual restore admin=" + administrator + " transaction=" + transactionId + " result=" + result);
                    return switch (result) {
                        case RESTORED -> RestoreResult.RESTORED;
                        case ALREADY_PRESENT -> RestoreResult.ALREADY_PRESENT;
                        case RESTORED_REWARD_UNVERIFIED -> RestoreResult.RESTORED_REWARD_UNVERIFIED;
                        case MANUAL_REVIEW -> RestoreResult.FAILED;
                    };
                })
                .orElse(RestoreResult.NOT_FOUND);
    }

    /**
     * With manual false, an unverified reward rollback stops recovery. With manual true, it
     * continues and ends in RESTORED_REWARD_UNVERIFIED via markManualRestored.
     */
    private RecoveryResult recover(class_3222 player, RecoverableTransaction transaction, boolean manual) {
        // Declared outside the try so the catch block can tell whether the reward was already
        // reversed before the exception.
        boolean rewardReversed = false;
        try {
            boolean rewardMayHaveBeenApplied = rewardMayHaveBeenApplied(transaction.rewardState());
            // Starts true, so a transaction whose reward state needs no reversal skips rollback
            // and is treated as verified.
            boolean rewardRollbackVerified = true;
            if (rewardMayHaveBeenApplied) {
                rewardRollbackVerified = economy.rollbackRecovered(player, transaction);
                rewardReversed = rewardRollbackVerified;
                if (!rewardRollbackVerified && !manual) {
                    // Automatic recovery stops here and leaves the transaction for manual review.
                    repository.markTransaction(transaction.transactionId(), "MANUAL_REVIEW", "reward_rollback_unverified", transaction.rewardState());
                    audit.error("Reward rollback could not be verified transaction=" + transaction.transactionId());
                    return RecoveryResult.MANUAL_REVIEW;
                }
            }
            // This check runs before the pokemonData check, so a transaction with no serialized
            // data still resolves as ALREADY_PRESENT when the Pokémon exists.
            if (cobblemon.find(player, transaction.pokemonUuid()).isPresent()) {
                // The exact Pokémon is present, so recovery must not add a second copy.
                if (rewardRollbackVerified) {
                    repository.markRestored(transaction.transactionId(), "pokemon_already_present");
                    audit.transaction("Recovery already present transaction=" + transaction.transactionId() + " rewardRolledBack=" + rewardMayHaveBeenApplied);
                    return RecoveryResult.ALREADY_PRESENT;
                }
                // The Pokémon is present, but reward reversal could not be verified, so audit it as a reward discrepancy.
                repository.markManualRestored(transaction.transactionId(), "pokemon_present_reward_rollback_unverified");
                audit.error("Pok\u00e9mon already present but reward rollback is unverified transaction=" + transaction.transactionId());
                return RecoveryResult.RESTORED_REWARD_UNVERIFIED;
            }
            // Without serialized data, nothing can be rebuilt. The reward state is left as stored,
            // even if the rollback above succeeded.
            if (transaction.pokemonData() == null || transaction.pokemonData().isBlank()) {
                repository.markTransaction(transaction.transactionId(), "MANUAL_REVIEW", "missing_pokemon_data", transaction.rewardState());
                audit.error("Recovery missing full Pok\u00e9mon data transaction=" + transaction.transactionId());
                return RecoveryResult.MANUAL_REVIEW;
            }
            if (!cobblemon.restoreSerialized(player, transaction.storageSource(), transaction.pokemonData())) {
                // ROLLED_BACK is recorded whenever rewardRollbackVerified holds, which includes
                // the case where no reversal was needed. Otherwise the stored state is kept, so a
                // later attempt still treats the reward as possibly applied.
                String failureRewardState = rewardRollbackVerified ? "ROLLED_BACK" : transaction.rewardState();
                repository.markTransaction(transaction.transactionId(), "FAILED_RESTORE", "serialized_restore_failed", failureRewardState);
                audit.error("Serialized Pok\u00e9mon restore failed transaction=" + transaction.transactionId());
                return RecoveryResult.MANUAL_REVIEW;
            }
            if (rewardRollbackVerified) {
                // The reason distinguishes an administrator restore from recovery on join.
                repository.markRestored(transaction.transactionId(), manual ? "manual_restore" : "startup_recovery");
                audit.transaction("RECOVERED transaction=" + transaction.transactionId() + " player=" + player.method_7334().getName());
                return RecoveryResult.RESTORED;
            }

            // Reached only when manual is true, since an automatic run returned MANUAL_REVIEW
            // earlier on an unverified rollback.
            repository.markManualRestored(transaction.transactionId(), "manual_restore_reward_rollback_unverified");
            audit.error("MANUAL_RESTORE_UNVERIFIED transaction=" + transaction.transactionId() + " player=" + player.method_7334().getName());
            return RecoveryResult.RESTORED_REWARD_UNVERIFIED;
        } catch (Exception exception) {
            // Any exception marks the transaction for review; a reward already reversed is kept as
            // ROLLED_BACK, so a retry does not reverse it a second time.
            repository.markTransaction(transaction.transactionId(), "MANUAL_REVIEW", "recovery_exception", rewardReversed ? "ROLLED_BACK" : transaction.rewardState());
            ZenreTecMod.LOGGER.error("Unable to recover transaction {}", transaction.transactionId(), exception);
            audit.error("Recovery exception transaction=" + transaction.transactionId() + " error=" + exception.getMessage());
            return RecoveryResult.MANUAL_REVIEW;
        }
    }

    /**
     * The match is case-insensitive, so "applied" also counts. Any other state, such as
     * ROLLED_BACK, returns false, which is how a retry avoids reversing a reward twice.
     */
    private boolean rewardMayHaveBeenApplied(String rewardState) {
        if (rewardState == null) {
            return false;
        }
        // A pending, applied, or unknown reward state may have changed the player's economy and needs reversal.
        return "PENDING".equalsIgnoreCase(rewardState)
                || "APPLIED".equalsIgnoreCase(rewardState)
                || "UNKNOWN".equalsIgnoreCase(rewardState);
    }

    /**
     * These are the outcomes reported to restoreTransaction callers. NOT_FOUND and FAILED have no
     * counterpart in the internal RecoveryResult.
     */
    public enum RestoreResult {
        RESTORED,
        ALREADY_PRESENT,
        RESTORED_REWARD_UNVERIFIED,
        NOT_FOUND,
        FAILED
    }

    private enum RecoveryResult {
        RESTORED,
        ALREADY_PRESENT,
        RESTORED_REWARD_UNVERIFIED,
        MANUAL_REVIEW
    }
}
