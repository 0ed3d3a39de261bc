/*
 * Pays a recycle reward as internal points, as server commands, or both, depending on the
 * configured economy mode, and undoes that reward on request or when it fails. Before changing
 * anything, reward checks the command configuration and expands the reward and rollback templates
 * with player, Pokémon and quote placeholders. It then saves a reward context (mode, prior
 * balance, encoded commands) in the repository, so rollbackApplied and rollbackRecovered can later
 * restore the exact earlier balance and run the matching rollback text. External commands run in
 * order and are counted, and the count is persisted for real rewards. A rollback runs the first N
 * saved rollback commands in reverse, where N is that count. test follows the same path with a
 * throwaway quote and then reverses what it did.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;
import com.zenretec.database.RecycleRepository;
import com.zenretec.model.EconomyTestResult;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RecoverableTransaction;
import com.zenretec.model.RecycleEventDefinition;
import com.zenretec.model.RecycleQuote;
import com.zenretec.model.RewardOutcome;
import com.zenretec.util.CommandSnapshotCodec;
import com.mojang.brigadier.ParseResults;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class EconomyService {
    private final ConfigManager configs;
    private final RecycleRepository repository;
    private final AuditService audit;

    public EconomyService(ConfigManager configs, RecycleRepository repository, AuditService audit) {
        this.configs = configs;
        this.repository = repository;
        this.audit = audit;
    }

    /**
     * Returns a failure without touching any balance when configurationError reports a problem.
     * Otherwise it saves the context first, adds internal points capped by maximumBalance, and
     * then runs external commands. A failed command or any exception goes through
     * compensateFailedReward, which sets the balance back to the value read at the start and rolls
     * back the commands that ran.
     */
    public RewardOutcome reward(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
        String mode = mode();
        boolean internal = usesInternal(mode);
        boolean external = usesExternal(mode);
        // Read before any change, so compensation and later rollbacks can set the balance back to
        // this exact value instead of subtracting the reward.
        BigDecimal oldBalance = repository.points(player.method_5667());
        // Counts reward commands that finished. It stays 0 if the failure comes before any command
        // runs, and compensation then skips the external rollback.
        int externalDone = 0;
        Optional<String> configurationError = configurationError();
        if (configurationError.isPresent()) {
            audit.error("Economy configuration rejected transaction=" + transactionId + " reason=" + configurationError.get());
            return RewardOutcome.failure(0, false, true, "invalid_economy_configuration");
        }
        List<String> rewardCommands = external ? processedCommands(configs.config().economy.rewardCommands, player, pokemon, quote, transactionId) : List.of();
        // Copied into a mutable list because processedCommands returns an unmodifiable one and
        // executeConcreteCommands may remove entries for skipped commands.
        List<String> rollbackCommands = external ? new ArrayList<>(processedCommands(configs.config().economy.rollbackCommands, player, pokemon, quote, transactionId)) : List.of();
        try {
            // Written before any balance or command change, so rollbackRecovered has the mode,
            // prior balance and exact command text if the process stops partway.
            repository.setRewardContext(transactionId, mode, oldBalance, CommandSnapshotCodec.encode(rewardCommands), CommandSnapshotCodec.encode(rollbackCommands));
            if (internal) {
                repository.addPoints(player.method_5667(), quote.finalValue(), configs.config().economy.maximumBalance);
            }
            if (external) {
                // The last flag persists the executed count after each command, so recovery knows
                // how many rollbacks to run.
                CommandExecution execution = executeConcreteCommands(player, rewardCommands, rollbackCommands, transactionId, true, true);
                externalDone = execution.executed;
                // The reason passed on is the command-level one (server_unavailable,
                // commands_empty, zero_result or command_exception).
                if (!execution.success) {
                    Compensation compensation = compensateFailedReward(player, transactionId, oldBalance, internal, externalDone);
                    return RewardOutcome.failure(externalDone, compensation.attempted, compensation.success, execution.reason);
                }
            }
            audit.economy("SUCCESS transaction=" + transactionId + " player=" + player.method_7334().getName() + " mode=" + mode + " value=" + quote.finalValue() + " externalCommands=" + externalDone);
            return RewardOutcome.success(internal, externalDone);
        } catch (Exception exception) {
            Compensation compensation = compensateFailedReward(player, transactionId, oldBalance, internal, externalDone);
            audit.error("Economy exception transaction=" + transactionId + " player=" + player.method_7334().getName() + " compensated=" + compensation.success + " error=" + exception.getMessage());
            ZenreTecMod.LOGGER.error("Unable to reward transaction {}", transactionId, exception);
            return RewardOutcome.failure(externalDone, compensation.attempted, compensation.success, "exception");
        }
    }

    /**
     * Undoes a reward that already finished, driven by the stored transaction when one exists. The
     * stored mode decides which sides are reversed, and the stored prior balance is set back
     * exactly. With no stored record it falls back to the current mode and subtracts the quote's
     * final value.
     */
    public boolean rollbackApplied(class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
        Optional<RecoverableTransaction> stored = repository.transaction(transactionId);
        // A blank or missing stored mode falls back to the currently configured mode.
        String storedMode = stored.map(RecoverableTransaction::economyMode).filter(v -> !v.isBlank()).orElse(mode());
        boolean success = true;
        if (usesInternal(storedMode)) {
            BigDecimal exactBalance = stored.map(RecoverableTransaction::internalBalanceBefore).orElse(null);
            try {
                if (exactBalance != null) {
                    repository.setPoints(player.method_5667(), exactBalance);
                } else {
                    // Fallback path: unlike setPoints, subtracting keeps any points gained since
                    // the reward, and the same maximumBalance cap is passed.
                    repository.addPoints(player.method_5667(), quote.finalValue().negate(), configs.config().economy.maximumBalance);
                }
            } catch (Exception exception) {
                success = false;
                ZenreTecMod.LOGGER.error("Unable to reverse internal points for transaction {}", transactionId, exception);
                audit.error("Internal reward rollback failed transaction=" + transactionId + " error=" + exception.getMessage());
            }
        }
        if (usesExternal(storedMode)) {
            // -1 marks a missing record. executeStoredRollback then gets a null transaction with a
            // non-zero count and returns false, so success ends false.
            int executed = stored.map(RecoverableTransaction::externalCommandsExecuted).orElse(-1);
            boolean externalSuccess = executeStoredRollback(player, stored.orElse(null), transactionId, executed);
            success &= externalSuccess;
            if (!externalSuccess) {
                audit.error("External reward rollback failed transaction=" + transactionId);
            }
        }
        audit.economy("ROLLBACK_APPLIED transaction=" + transactionId + " player=" + player.method_7334().getName() + " success=" + success + " value=" + quote.finalValue());
        return success;
    }

    /**
     * Reverses a reward left unfinished at recovery time, using only persisted data. The states
     * NONE and ROLLED_BACK need nothing. Without a saved reward context there is no stored balance
     * or command list to act on, so it only audits and returns true.
     */
    public boolean rollbackRecovered(class_3222 player, RecoverableTransaction transaction) {
        // A null or blank state counts as NONE, and because the value is uppercased, "applied"
        // matches APPLIED.
        String rewardState = upper(transaction.rewardState(), "NONE");
        if (rewardState.equals("NONE") || rewardState.equals("ROLLED_BACK")) {
            return true;
        }
        String storedMode = upper(transaction.economyMode(), mode());
        boolean success = true;
        if (!transaction.rewardContextSaved()) {
            audit.economy("RECOVERY_NO_REWARD_CONTEXT transaction=" + transaction.transactionId());
            return true;
        }
        if (usesInternal(storedMode)) {
            BigDecimal exactBalance = transaction.internalBalanceBefore();
            // Unlike rollbackApplied there is no subtract fallback: without the exact prior
            // balance, the internal side is reported as failed.
            if (exactBalance == null) {
                audit.error("Recovery cannot determine previous internal balance transaction=" + transaction.transactionId());
                success = false;
            } else {
                try {
                    repository.setPoints(player.method_5667(), exactBalance);
                } catch (Exception exception) {
                    success = false;
                    audit.error("Recovery internal rollback failed transaction=" + transaction.transactionId() + " error=" + exception.getMessage());
                }
            }
        }
        if (usesExternal(storedMode)) {
            boolean externalSuccess;
            // In APPLIED state the stored count is used even when it is 0, in which case
            // executeStoredRollback returns true at once.
            if (rewardState.equals("APPLIED")) {
                externalSuccess = executeStoredRollback(player, transaction, transaction.transactionId(), transaction.externalCommandsExecuted());
            } else if (transaction.externalCommandsExecuted() > 0) {
                externalSuccess = executeStoredRollback(player, transaction, transaction.transactionId(), transaction.externalCommandsExecuted());
            } else {
                audit.error("External reward state is ambiguous; manual review required transaction=" + transaction.transactionId());
                externalSuccess = false;
            }
            success &= externalSuccess;
        }
        audit.economy("RECOVERY_ROLLBACK transaction=" + transaction.transactionId() + " mode=" + storedMode + " success=" + success + " externalCommands=" + transaction.externalCommandsExecuted());
        return success;
    }

    /**
     * Checks apply only when the mode uses external commands, and the reason from the first
     * failing check is returned. Example: two reward commands with one rollback fail as
     * rollback_command_count_must_match_reward_commands, while one reward with no rollbacks passes
     * unless rollbacks are required or strict safety is on.
     */
    public Optional<String> configurationError() {
        String mode = mode();
        if (!usesExternal(mode)) {
            return Optional.empty();
        }
        List<String> rewards = nonBlank(configs.config().economy.rewardCommands);
        List<String> rollbacks = nonBlank(configs.config().economy.rollbackCommands);
        if (rewards.isEmpty()) {
            return Optional.of("reward_commands_empty");
        }
        if (configs.config().economy.requireRollbackForExternalEconomy && rollbacks.isEmpty()) {
            return Optional.of("rollback_commands_required");
        }
        // Rollbacks are paired with rewards by position, so a partial list would pair the wrong
        // undo with a command.
        if (!rollbacks.isEmpty() && rollbacks.size() != rewards.size()) {
            return Optional.of("rollback_command_count_must_match_reward_commands");
        }
        // Adds a case only when rollbacks is empty: with this flag set, two or more rewards with
        // no rollbacks are rejected.
        if (configs.config().economy.requireRollbackForMultipleCommands && rewards.size() > 1 && rollbacks.size() != rewards.size()) {
            return Optional.of("rollback_command_count_must_match_reward_commands");
        }
        // Strict safety needs both conditions: stop at the first failing command, and have exactly
        // one rollback per reward.
        if (configs.config().transactions.strictCommercialSafety) {
            if (!configs.config().economy.failTransactionWhenCommandFails) {
                return Optional.of("strict_safety_requires_fail_on_command_error");
            }
            if (rollbacks.isEmpty() || rollbacks.size() != rewards.size()) {
                return Optional.of("strict_safety_requires_exact_rollback_plan");
            }
        }
        return Optional.empty();
    }

    /**
     * Runs the configured reward for real with a throwaway quote, always reverses it, and reports
     * each step in messages. Negative amounts become zero and the amount is normalized, so 12.9
     * tests as 12 when decimals are off. Command syntax is checked before anything runs. The ID is
     * TEST- followed by the first eight characters of a random UUID, uppercased, and no reward
     * context is saved for it.
     */
    public EconomyTestResult test(class_3222 player, BigDecimal amount) {
        BigDecimal safe = normalizeAmount(amount.max(BigDecimal.ZERO));
        PokemonSnapshot pokemon = PokemonSnapshot.unknown(UUID.randomUUID());
        RecycleQuote quote = new RecycleQuote(safe, safe, BigDecimal.ZERO, safe, BigDecimal.ONE, BigDecimal.ONE, "test", true, "");
        String testId = "TEST-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        List<String> messages = new ArrayList<>();
        String mode = mode();
        boolean external = usesExternal(mode);
        boolean internal = usesInternal(mode);
        // Checked before the configuration, so a missing server is reported first.
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return new EconomyTestResult(false, false, mode, List.of(), List.of("Server unavailable."));
        }
        class_2168 source = source(server);
        Optional<String> configurationError = configurationError();
        if (configurationError.isPresent()) {
            return new EconomyTestResult(false, false, mode, List.of(), List.of("Unsafe economy configuration: " + configurationError.get()));
        }
        List<String> rewards = external ? processedCommands(configs.config().economy.rewardCommands, player, pokemon, quote, testId) : List.of();
        List<String> rollbacks = external ? new ArrayList<>(processedCommands(configs.config().economy.rollbackCommands, player, pokemon, quote, testId)) : List.of();
        // Stricter than configurationError: the test always needs one rollback per reward, because
        // it must undo what it did.
        if (external && (rollbacks.isEmpty() || rollbacks.size() != rewards.size())) {
            return new EconomyTestResult(false, false, mode, rewards, List.of("Economy test refused: every reward command needs a matching rollback command."));
        }
        if (external) {
            for (String command : rewards) {
                String error = syntaxError(server, source, command);
                if (error != null) {
                    messages.add("INVALID REWARD: " + command + " -> " + error);
                }
            }
            for (String command : rollbacks) {
                String error = syntaxError(server, source, command);
                if (error != null) {
                    messages.add("INVALID ROLLBACK: " + command + " -> " + error);
                }
            }
            if (!messages.isEmpty()) {
                return new EconomyTestResult(false, false, mode, rewards, messages);
            }
        }
        BigDecimal oldBalance = repository.points(player.method_5667());
        int done = 0;
        try {
            if (internal) {
                repository.addPoints(player.method_5667(), safe, configs.config().economy.maximumBalance);
            }
            if (external) {
                // Progress is not persisted, because no stored transaction exists for a test ID.
                CommandExecution execution = executeConcreteCommands(player, rewards, rollbacks, testId, true, false);
                done = execution.executed;
                if (!execution.success) {
                    // Only the commands that finished are rolled back, then the balance read
                    // before the test is restored.
                    boolean externalRestored = executeConcreteRollback(player, rollbacks, testId, done);
                    boolean balanceRestored = restoreInternalBalance(player, oldBalance, internal, testId);
                    messages.add("Execution failed: " + execution.reason);
                    messages.add("Compensation succeeded: " + (externalRestored && balanceRestored));
                    return new EconomyTestResult(false, true, mode, rewards, messages);
                }
                // On success the test still undoes its own reward by rolling back every executed
                // reward command.
                if (!executeConcreteRollback(player, rollbacks, testId, done)) {
                    if (internal) {
                        // Restored even though the external rollback failed, so only the external
                        // side stays changed.
                        repository.setPoints(player.method_5667(), oldBalance);
                    }
                    messages.add("Reward command worked, but rollback failed. Check rollbackCommands and console logs.");
                    return new EconomyTestResult(false, true, mode, rewards, messages);
                }
            }
            if (internal) {
                repository.setPoints(player.method_5667(), oldBalance);
            }
            messages.add("Reward test succeeded and was rolled back.");
            audit.admin("Economy test player=" + player.method_7334().getName() + " value=" + safe + " mode=" + mode);
            return new EconomyTestResult(true, true, mode, rewards, messages);
        } catch (Exception exception) {
            boolean balanceRestored = restoreInternalBalance(player, oldBalance, internal, testId);
            // If the exception came before any command finished, there is nothing external to
            // undo.
            boolean externalRestored = done <= 0 || executeConcreteRollback(player, rollbacks, testId, done);
            messages.add("Exception: " + exception.getMessage());
            messages.add("Compensation succeeded: " + (balanceRestored && externalRestored));
            return new EconomyTestResult(false, true, mode, rewards, messages);
        }
    }

    /**
     * Runs commands in order through the server command source and counts each one that returns
     * without throwing. With failOnError (the configured policy, when useConfiguredErrorPolicy is
     * set), it stops at the first exception, or at a result of 0 or less when
     * zeroCommandResultIsFailure is set. Otherwise failures are skipped and the run still
     * succeeds. Rollbacks are sized by the returned count.
     */
    private CommandExecution executeConcreteCommands(class_3222 player, List<String> commands, List<String> rollbacks, String transactionId, boolean useConfiguredErrorPolicy, boolean persistProgress) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return new CommandExecution(false, 0, "server_unavailable");
        }
        boolean failOnError = useConfiguredErrorPolicy && configs.config().economy.failTransactionWhenCommandFails;
        if (commands.isEmpty()) {
            // An empty list fails only under fail-on-error; otherwise it succeeds with 0 executed.
            return new CommandExecution(!failOnError, 0, "commands_empty");
        }
        class_2168 source = source(server);
        int done = 0;
        for (String command : commands) {
            try {
                int result = server.method_3734().method_9235().execute(command, source);
                // The count is raised and persisted before the result is checked, so a command
                // that ran but returned 0 is still rolled back.
                done++;
                if (persistProgress) {
                    repository.setExternalCommandsExecuted(transactionId, done);
                }
                audit.economy("COMMAND transaction=" + transactionId + " command='" + command + "' result=" + result);
                // A zero result is fatal only when fail-on-error is also on; otherwise it is only
                // audited and the loop continues.
                if (configs.config().economy.zeroCommandResultIsFailure && result <= 0 && failOnError) {
                    return new CommandExecution(false, done, "zero_result");
                }
            } catch (Exception exception) {
                ZenreTecMod.LOGGER.error("External economy command failed for transaction {}: '{}'", transactionId, command, exception);
                audit.error("External command failed transaction=" + transactionId + " command='" + command + "' error=" + exception.getMessage());
                if (failOnError) {
                    return new CommandExecution(false, done, "command_exception");
                }
                // The skipped command's rollback is dropped (and stored again), so the first done
                // rollbacks stay paired with the commands that ran.
                if (done < rollbacks.size()) rollbacks.remove(done);
                // Re-saves the context with the trimmed rollback list, keeping mode, prior balance
                // and reward data, so stored rollbacks match the persisted count. Example: rewards
                // A, B, C with rollbacks a, b, c, where B throws, leaves a, c and a final count of
                // 2.
                if (persistProgress) repository.transaction(transactionId).ifPresent(stored -> repository.setRewardContext(transactionId, stored.economyMode(), stored.internalBalanceBefore(), stored.rewardCommandsData(), CommandSnapshotCodec.encode(rollbacks)));
            }
        }
        return new CommandExecution(true, done, "");
    }

    /**
     * Decodes the rollback text saved at reward time, so a rollback does not depend on the current
     * configuration. A count of 0 succeeds before the transaction is checked; otherwise a missing
     * transaction or context fails.
     */
    private boolean executeStoredRollback(class_3222 player, RecoverableTransaction transaction, String transactionId, int executedRewardCommands) {
        if (executedRewardCommands == 0) {
            return true;
        }
        if (transaction == null || !transaction.rewardContextSaved()) {
            return false;
        }
        List<String> rollbackCommands = CommandSnapshotCodec.decode(transaction.rollbackCommandsData());
        return executeConcreteRollback(player, rollbackCommands, transactionId, executedRewardCommands);
    }

    /**
     * Runs the first N rollbacks in reverse order, where N is the executed reward count capped at
     * the list size, and a negative count means all of them. Example: with 2 executed and
     * rollbacks a, b, c it runs b then a, and with -1 it runs c, b, a. It keeps going after a
     * failure and returns false if any command threw or, when zeroCommandResultIsFailure is set,
     * returned 0 or less.
     */
    private boolean executeConcreteRollback(class_3222 player, List<String> configuredRollbacks, String transactionId, int executedRewardCommands) {
        if (executedRewardCommands == 0) {
            return true;
        }
        if (configuredRollbacks == null || configuredRollbacks.isEmpty()) {
            return false;
        }
        int count = executedRewardCommands < 0 ? configuredRollbacks.size() : Math.min(executedRewardCommands, configuredRollbacks.size());
        // Copied because subList is a view, and reversing it would reorder the caller's list.
        List<String> commands = new ArrayList<>(configuredRollbacks.subList(0, count));
        Collections.reverse(commands);
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return false;
        }
        class_2168 source = source(server);
        boolean ok = true;
        for (String command : commands) {
            try {
                int result = server.method_3734().method_9235().execute(command, source);
                audit.economy("ROLLBACK transaction=" + transactionId + " command='" + command + "' result=" + result);
                if (configs.config().economy.zeroCommandResultIsFailure && result <= 0) {
                    ok = false;
                }
            } catch (Exception exception) {
                ok = false;
                ZenreTecMod.LOGGER.error("External economy rollback command failed for transaction {}: '{}'", transactionId, command, exception);
                audit.error("Rollback command failed transaction=" + transactionId + " command='" + command + "' error=" + exception.getMessage());
            }
        }
        return ok;
    }

    /**
     * Runs an event's reward commands with the event placeholders filled in. A failing command is
     * logged and audited but does not stop the others or reach the caller. Blank templates are
     * skipped, and a null multiplier is written as 1.
     */
    public void executeEventCommands(class_3222 player, RecycleEventDefinition event, int count, BigDecimal totalReward) {
        if (event == null || event.rewardCommands == null || event.rewardCommands.isEmpty()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        class_2168 source = source(server);
        for (String template : event.rewardCommands) {
            if (template == null || template.isBlank()) {
                continue;
            }
            String command = normalizeCommand(template
                    .replace("{player}", player.method_7334().getName())
                    .replace("{player_uuid}", player.method_5667().toString())
                    .replace("{event}", event.id)
                    .replace("{event_multiplier}", event.multiplier == null ? "1" : event.multiplier.toPlainString())
                    .replace("{count}", String.valueOf(count))
                    .replace("{total_reward}", normalizeAmount(totalReward).toPlainString()));
            try {
                server.method_3734().method_9235().execute(command, source);
            } catch (Exception exception) {
                ZenreTecMod.LOGGER.error("Recycle event reward command failed: '{}'", command, exception);
                audit.error("Event reward command failed event=" + event.id + " command='" + command + "' error=" + exception.getMessage());
            }
        }
    }

    /**
     * Plain text replacement applied in this order. Amounts go through normalizeAmount and
     * multipliers drop trailing zeros, so a multiplier of 1.50 is written as 1.5 and one of 100 as
     * 100.
     */
    public String placeholders(String template, class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
        return template
                .replace("{player}", player.method_7334().getName())
                .replace("{player_uuid}", player.method_5667().toString())
                .replace("{pokemon_uuid}", pokemon.uuid().toString())
                .replace("{species}", pokemon.speciesId())
                .replace("{pokemon_name}", pokemon.displayName())
                .replace("{level}", String.valueOf(pokemon.level()))
                .replace("{iv_total}", String.valueOf(pokemon.ivTotal()))
                .replace("{gross_value}", normalizeAmount(quote.grossValue()).toPlainString())
                .replace("{tax}", normalizeAmount(quote.taxValue()).toPlainString())
                .replace("{final_value}", normalizeAmount(quote.finalValue()).toPlainString())
                .replace("{permission_multiplier}", quote.permissionMultiplier().stripTrailingZeros().toPlainString())
                .replace("{event_multiplier}", quote.eventMultiplier().stripTrailingZeros().toPlainString())
                .replace("{transaction_id}", transactionId);
    }

    /**
     * attempted is true when internal points were added or at least one command finished. The
     * stored transaction is read again, so the rollback uses the persisted list, including any
     * entries trimmed while commands ran.
     */
    private Compensation compensateFailedReward(class_3222 player, String transactionId, BigDecimal oldBalance, boolean internalApplied, int externalDone) {
        boolean attempted = internalApplied || externalDone > 0;
        boolean internalRestored = restoreInternalBalance(player, oldBalance, internalApplied, transactionId);
        RecoverableTransaction stored = repository.transaction(transactionId).orElse(null);
        // Skipped when no reward command finished.
        boolean externalRestored = externalDone <= 0 || executeStoredRollback(player, stored, transactionId, externalDone);
        boolean success = internalRestored && externalRestored;
        audit.economy("COMPENSATION transaction=" + transactionId + " attempted=" + attempted + " success=" + success + " externalCommands=" + externalDone);
        return new Compensation(attempted, success);
    }

    /**
     * Returns true without writing when internal points were not part of the reward.
     */
    private boolean restoreInternalBalance(class_3222 player, BigDecimal oldBalance, boolean internalApplied, String transactionId) {
        if (!internalApplied) {
            return true;
        }
        try {
            repository.setPoints(player.method_5667(), oldBalance);
            return true;
        } catch (Exception exception) {
            ZenreTecMod.LOGGER.error("Unable to restore internal balance for transaction {}", transactionId, exception);
            audit.error("Internal balance compensation failed transaction=" + transactionId + " error=" + exception.getMessage());
            return false;
        }
    }

    /**
     * Blank entries are dropped both before and after expansion, so a template made only of
     * slashes disappears. The list returned by toList is unmodifiable.
     */
    private List<String> processedCommands(List<String> templates, class_3222 player, PokemonSnapshot pokemon, RecycleQuote quote, String transactionId) {
        return nonBlank(templates).stream()
                .map(command -> normalizeCommand(placeholders(command, player, pokemon, quote, transactionId)))
                .filter(command -> !command.isBlank())
                .toList();
    }

    /**
     * Parses without executing. It returns null only when the whole input parsed with no recorded
     * errors; otherwise it returns the cursor of leftover input, the first recorded exception's
     * message, or a thrown exception's message.
     */
    private String syntaxError(MinecraftServer server, class_2168 source, String command) {
        try {
            ParseResults<class_2168> parsed = server.method_3734().method_9235().parse(command, source);
            if (parsed.getReader().canRead()) {
                return "unparsed input at position " + parsed.getReader().getCursor();
            }
            if (parsed.getExceptions().isEmpty()) {
                return null;
            }
            return parsed.getExceptions().values().iterator().next().getMessage();
        } catch (Exception exception) {
            return exception.getMessage();
        }
    }

    private class_2168 source(MinecraftServer server) {
        // Builds the command source with method_9206(4); every command in this class is parsed and
        // run through this source.
        return server.method_3739().method_9217().method_9206(4);
    }

    private List<String> nonBlank(List<String> input) {
        if (input == null) {
            return List.of();
        }
        return input.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
    }

    private String mode() {
        // A missing or blank mode means INTERNAL_POINTS, and the comparison ignores case because
        // the value is uppercased.
        return upper(configs.config().economy.mode, "INTERNAL_POINTS");
    }

    private boolean usesInternal(String mode) {
        String normalized = upper(mode, "INTERNAL_POINTS");
        // HYBRID enables both sides, and an unknown mode string enables neither.
        return normalized.equals("INTERNAL_POINTS") || normalized.equals("HYBRID");
    }

    private boolean usesExternal(String mode) {
        String normalized = upper(mode, "INTERNAL_POINTS");
        return normalized.equals("EXTERNAL_COMMANDS") || normalized.equals("HYBRID");
    }

    private String upper(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.toUpperCase(Locale.ROOT);
    }

    /**
     * With decimals allowed, 12.500 becomes 12.5; otherwise the value is truncated toward zero, so
     * 12.9 becomes 12 and -3.7 becomes -3.
     */
    private BigDecimal normalizeAmount(BigDecimal value) {
        if (configs.config().economy.allowDecimals) {
            return value.stripTrailingZeros();
        }
        return value.setScale(0, RoundingMode.DOWN);
    }

    /**
     * Strips any number of leading slashes and the spaces after them, so " / /give x" becomes
     * "give x".
     */
    private String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }

    /**
     * executed counts reward commands that returned without throwing, and reason is empty on
     * success.
     */
    private record CommandExecution(boolean success, int executed, String reason) {}

    /**
     * attempted means something needed undoing, and success means every undo step worked.
     */
    private record Compensation(boolean attempted, boolean success) {}
}
