/*
 * Registers two command trees through Fabric's CommandRegistrationCallback: a player-facing
 * "recycle" tree and an admin "recycleadmin" tree. Each leaf calls one private static handler, and
 * the handlers do their work through the services returned by ZenreTecMod.context(). Permission
 * predicates and handlers look the context up on every call, so they see the configuration as it
 * is after a reload, not as it was at registration. Each handler returns 1 on success and 0 on bad
 * input or failure, and that value becomes the command's integer result.
 */
package com.zenretec.command;

import com.zenretec.ZenreTecMod;
import com.zenretec.model.DailyUsage;
import com.zenretec.model.EconomyTestResult;
import com.zenretec.model.PokemonHandle;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.WeeklyPayout;
import com.zenretec.service.RecoveryService;
import com.zenretec.service.RecycleService;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class RecycleCommands {
    private RecycleCommands() {
    }

    /**
     * Only adds a listener here; the trees are built each time the registration event fires, and
     * each one is handed that event's dispatcher.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The root "recycle" node requires the "use" permission, and Brigadier checks each
            // node's requirement while it parses, so every child needs "use" as well as its own
            // permission. "protect" and "unprotect" have no requirement of their own, so "use"
            // alone gates them. Their integer argument is limited to 1–6 when the command is
            // parsed, and protectPartyPokemon checks it again against the real party size.
            dispatcher.register(class_2170.method_9247("recycle")
                    .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.use))
                    .executes(context -> open(context.getSource().method_9207()))
                    .then(class_2170.method_9247("menu").executes(context -> open(context.getSource().method_9207())))
                    .then(class_2170.method_9247("history")
                            .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.history))
                            .executes(context -> {
                                // Opens the history view and always reports success, whether or
                                // not the view had anything to show.
                                ZenreTecMod.context().gui().openHistory(context.getSource().method_9207(), 0);
                                return 1;
                            }))
                    .then(class_2170.method_9247("top")
                            .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.ranking))
                            .executes(context -> {
                                // Always returns 1; the ranking view handles its own content.
                                ZenreTecMod.context().gui().openRanking(context.getSource().method_9207());
                                return 1;
                            }))
                    .then(class_2170.method_9247("points")
                            .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.points))
                            .executes(context -> points(context.getSource().method_9207())))
                    .then(class_2170.method_9247("limit")
                            .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.limit))
                            .executes(context -> limit(context.getSource().method_9207())))
                    .then(class_2170.method_9247("protect")
                            .then(class_2170.method_9244("party_position", IntegerArgumentType.integer(1, 6))
                                    .executes(context -> protectPartyPokemon(context.getSource().method_9207(), IntegerArgumentType.getInteger(context, "party_position"), true))))
                    .then(class_2170.method_9247("unprotect")
                            .then(class_2170.method_9244("party_position", IntegerArgumentType.integer(1, 6))
                                    .executes(context -> protectPartyPokemon(context.getSource().method_9207(), IntegerArgumentType.getInteger(context, "party_position"), false))))
                    .then(class_2170.method_9247("language")
                            .requires(source -> playerPermission(source, ZenreTecMod.context().configManager().config().permissions.language))
                            .then(class_2170.method_9244("language", StringArgumentType.word())
                                    .suggests((context, builder) -> {
                                        // These are only tab-completion hints: the word argument
                                        // accepts any single token, and language() passes it
                                        // straight on to the language service.
                                        builder.suggest("en_us");
                                        builder.suggest("pt_br");
                                        builder.suggest("es_es");
                                        return builder.buildFuture();
                                    })
                                    .executes(context -> language(context.getSource().method_9207(), StringArgumentType.getString(context, "language"))))));

            // The admin tree is gated once, at its root, by adminPermission, and no child adds its
            // own check. The double amounts are turned into BigDecimal through BigDecimal.valueOf,
            // which goes through the double's shortest string form, so 0.1 becomes exactly 0.1.
            // "remove" negates the parsed amount, and doubleArg(0) rejects negatives at parse
            // time, so remove always passes a delta of zero or less to changePoints. "give" and
            // "set" pass the amount unchanged, with set true only for "set".
            dispatcher.register(class_2170.method_9247("recycleadmin")
                    .requires(RecycleCommands::adminPermission)
                    .then(class_2170.method_9247("reload").executes(context -> reload(context.getSource())))
                    .then(class_2170.method_9247("health").executes(context -> health(context.getSource())))
                    .then(class_2170.method_9247("config")
                            .then(class_2170.method_9247("validate").executes(context -> validateConfig(context.getSource()))))
                    .then(class_2170.method_9247("economy")
                            .then(class_2170.method_9247("test")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0))
                                                    .executes(context -> economyTest(context.getSource(), class_2186.method_9315(context, "player"), BigDecimal.valueOf(DoubleArgumentType.getDouble(context, "amount"))))))))
                    .then(class_2170.method_9247("transaction")
                            .then(class_2170.method_9247("inspect")
                                    .then(class_2170.method_9244("id", StringArgumentType.word())
                                            .executes(context -> inspectTransaction(context.getSource(), StringArgumentType.getString(context, "id")))))
                            .then(class_2170.method_9247("restore")
                                    .then(class_2170.method_9244("id", StringArgumentType.word())
                                            .then(class_2170.method_9244("player", class_2186.method_9305())
                                                    .executes(context -> restoreTransaction(context.getSource(), StringArgumentType.getString(context, "id"), class_2186.method_9315(context, "player")))))))
                    .then(class_2170.method_9247("event")
                            .then(class_2170.method_9247("start")
                                    .then(class_2170.method_9244("id", StringArgumentType.word())
                                            .executes(context -> startEvent(context.getSource(), StringArgumentType.getString(context, "id")))))
                            .then(class_2170.method_9247("stop").executes(context -> stopEvent(context.getSource())))
                            .then(class_2170.method_9247("status").executes(context -> eventStatus(context.getSource()))))
                    .then(class_2170.method_9247("points")
                            .then(class_2170.method_9247("give")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0))
                                                    .executes(context -> changePoints(class_2186.method_9315(context, "player"), BigDecimal.valueOf(DoubleArgumentType.getDouble(context, "amount")), false)))))
                            .then(class_2170.method_9247("remove")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0))
                                                    .executes(context -> changePoints(class_2186.method_9315(context, "player"), BigDecimal.valueOf(-DoubleArgumentType.getDouble(context, "amount")), false)))))
                            .then(class_2170.method_9247("set")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0))
                                                    .executes(context -> changePoints(class_2186.method_9315(context, "player"), BigDecimal.valueOf(DoubleArgumentType.getDouble(context, "amount")), true))))))
                    .then(class_2170.method_9247("limit")
                            .then(class_2170.method_9247("reset")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .executes(context -> resetLimit(class_2186.method_9315(context, "player"))))))
                    .then(class_2170.method_9247("ranking")
                            .then(class_2170.method_9247("reset")
                                    .executes(context -> rankingReset(context.getSource())))
                            .then(class_2170.method_9247("payouts")
                                    .executes(context -> rankingPayouts(context.getSource())))));
        });
    }

    /**
     * Opening the menu has no failure path here, so it always reports 1.
     */
    private static int open(class_3222 player) {
        ZenreTecMod.context().gui().open(player);
        return 1;
    }

    /**
     * Reads the player's stored balance and sends it through the localized "points" template. The
     * varargs after the key are pairs, a placeholder name followed by its value, together with the
     * configured long and short names of the currency.
     */
    private static int points(class_3222 player) {
        BigDecimal value = ZenreTecMod.context().repository().points(player.method_5667());
        player.method_43496(ZenreTecMod.context().language().text(player, "points",
                "points", value,
                "points_name", ZenreTecMod.context().configManager().config().economy.pointsName,
                "points_short", ZenreTecMod.context().configManager().config().economy.pointsShortName));
        return 1;
    }

    /**
     * Shows current usage next to the configured caps, for both count and reward. For example,
     * usage count 3 with a limit count of 10 fills count=3 and max_count=10 in the "limit"
     * template.
     */
    private static int limit(class_3222 player) {
        DailyUsage usage = ZenreTecMod.context().recycle().usage(player);
        RecycleService.Limit limit = ZenreTecMod.context().recycle().limit(player);
        player.method_43496(ZenreTecMod.context().language().text(player, "limit",
                "count", usage.count(), "max_count", limit.count(),
                "reward", usage.reward(), "max_reward", limit.reward()));
        return 1;
    }

    /**
     * Sets or clears the protection flag on one party member, chosen by its 1-based slot. The flag
     * is stored under the player and the Pokémon's own uuid, not the slot number, so it stays with
     * that Pokémon if its position changes.
     */
    private static int protectPartyPokemon(class_3222 player, int oneBasedPosition, boolean protectedValue) {
        List<PokemonHandle> party = ZenreTecMod.context().cobblemon().listPokemon(player, true, false);
        // The argument allows up to 6, but the party can be smaller. With 4 members, position 5
        // fails here and reports max 4. With an empty party every position fails and max is 0.
        if (oneBasedPosition < 1 || oneBasedPosition > party.size()) {
            player.method_43496(ZenreTecMod.context().language().text(player,
                    "party_position_invalid", "max", party.size()));
            return 0;
        }
        // Turns the 1-based command argument into the list's 0-based index: position 1 reads
        // element 0.
        PokemonSnapshot pokemon = party.get(oneBasedPosition - 1).snapshot();
        ZenreTecMod.context().repository().setPokemonProtected(player.method_5667(), pokemon.uuid(), protectedValue);
        player.method_43496(ZenreTecMod.context().language().text(player,
                protectedValue ? "pokemon_protected" : "pokemon_unprotected",
                "pokemon", pokemon.displayName(), "position", oneBasedPosition));
        return 1;
    }

    /**
     * Stores the chosen language, then reads it back, so the confirmation shows what the service
     * reports as selected rather than echoing the raw argument.
     */
    private static int language(class_3222 player, String value) {
        ZenreTecMod.context().language().setLanguage(player, value);
        String selected = ZenreTecMod.context().language().language(player);
        player.method_43496(ZenreTecMod.context().language().text(player,
                "language_changed", "language", selected));
        return 1;
    }

    /**
     * The order matters. Configuration is reloaded first, then language files, and only then is
     * validation run, so the issues counted describe the freshly loaded state. The reload is not
     * rolled back when issues are found. The command still returns 0 so the caller can see the
     * problem, and each issue is listed on its own line.
     */
    private static int reload(class_2168 source) {
        ZenreTecMod.context().configManager().reload();
        ZenreTecMod.context().language().reload();
        List<String> issues = ZenreTecMod.context().validation().validateAndStore();
        source.method_9226(() -> class_2561.method_43470("ZenreTec reloaded. Validation issues: " + issues.size()), true);
        issues.forEach(issue -> source.method_9213(class_2561.method_43470("- " + issue)));
        // Every reload leaves an audit entry with the source's identity and the issue count,
        // whether or not validation passed.
        ZenreTecMod.context().audit().admin("Reload by " + source.method_9214()
                + " validationIssues=" + issues.size());
        return issues.isEmpty() ? 1 : 0;
    }

    /**
     * Runs the same validation as reload without reloading anything. It returns 1 only when the
     * issue list is empty; otherwise it prints a count header and then one line per issue.
     */
    private static int validateConfig(class_2168 source) {
        List<String> issues = ZenreTecMod.context().validation().validateAndStore();
        if (issues.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("ZenreTec configuration is valid."), false);
            return 1;
        }
        source.method_9213(class_2561.method_43470("ZenreTec configuration has "
                + issues.size() + " issue(s):"));
        issues.forEach(issue -> source.method_9213(class_2561.method_43470("- " + issue)));
        return 0;
    }

    /**
     * Collects every value before printing anything, so the report reflects one pass over
     * validation and the repository. The result is 1 only when the database check passes and the
     * configuration is valid. The recoverable-transaction and payout-review counts are for
     * information only and never change the result. For example, a working database with two
     * config issues prints INVALID, lists both issues and returns 0.
     */
    private static int health(class_2168 source) {
        List<String> issues = ZenreTecMod.context().validation().validateAndStore();
        boolean database = ZenreTecMod.context().repository().healthCheck();
        int recoverable = ZenreTecMod.context().repository().recoverableTransactions().size();
        int payoutReviews = ZenreTecMod.context().repository().weeklyPayoutsNeedingReview();
        source.method_9226(() -> class_2561.method_43470("ZenreTec health:"), false);
        // Version, species-rule and event counts are read inside the message lambdas, from the
        // configuration manager's current state.
        source.method_9226(() -> class_2561.method_43470("- Version: " + ZenreTecMod.context().configManager().config().version), false);
        source.method_9226(() -> class_2561.method_43470("- Database: " + (database ? "OK" : "FAILED")), false);
        source.method_9226(() -> class_2561.method_43470("- Configuration: " + (issues.isEmpty() ? "VALID" : "INVALID")), false);
        source.method_9226(() -> class_2561.method_43470("- Species rules: " + ZenreTecMod.context().configManager().speciesValues().size()), false);
        source.method_9226(() -> class_2561.method_43470("- Events: " + ZenreTecMod.context().configManager().events().size()), false);
        source.method_9226(() -> class_2561.method_43470("- Recoverable transactions: " + recoverable), false);
        source.method_9226(() -> class_2561.method_43470("- Weekly payouts needing review: " + payoutReviews), false);
        // Issue lines are printed only after the summary, so the header and counts always come
        // first.
        if (!issues.isEmpty()) {
            issues.forEach(issue -> source.method_9213(class_2561.method_43470("- " + issue)));
        }
        return database && issues.isEmpty() ? 1 : 0;
    }

    /**
     * Hands the player and amount to the economy service's test and prints its mode, success and
     * executed flags, then each processed command.
     */
    private static int economyTest(class_2168 source, class_3222 player, BigDecimal amount) {
        EconomyTestResult result = ZenreTecMod.context().economy().test(player, amount);
        source.method_9226(() -> class_2561.method_43470("Economy test mode=" + result.mode()
                + " success=" + result.success() + " executed=" + result.executed()), false);
        result.processedCommands().forEach(command ->
                source.method_9226(() -> class_2561.method_43470("Command: " + command), false));
        // All result messages go to one channel or the other based on the overall success flag,
        // not on each message: one failure sends every message down the second path.
        result.messages().forEach(message -> {
            if (result.success()) {
                source.method_9226(() -> class_2561.method_43470(message), false);
            } else {
                source.method_9213(class_2561.method_43470(message));
            }
        });
        return result.success() ? 1 : 0;
    }

    /**
     * The repository returns an Optional. A match prints the record and returns 1; an unknown id
     * goes to orElseGet, which reports it and returns 0.
     */
    private static int inspectTransaction(class_2168 source, String id) {
        return ZenreTecMod.context().repository().transaction(id).map(transaction -> {
            source.method_9226(() -> class_2561.method_43470("Transaction " + transaction.transactionId()), false);
            source.method_9226(() -> class_2561.method_43470("Player: " + transaction.playerName()
                    + " (" + transaction.playerUuid() + ")"), false);
            source.method_9226(() -> class_2561.method_43470("Pokémon: " + transaction.pokemonName()
                    + " / " + transaction.speciesId()), false);
            source.method_9226(() -> class_2561.method_43470("UUID: " + transaction.pokemonUuid()), false);
            source.method_9226(() -> class_2561.method_43470("Status: " + transaction.status()
                    + " | Reward: " + transaction.rewardState()), false);
            source.method_9226(() -> class_2561.method_43470("Value: " + transaction.finalValue()
                    + " | Source: " + transaction.storageSource()), false);
            source.method_9226(() -> class_2561.method_43470("Economy: " + transaction.economyMode()
                    + " | External commands: " + transaction.externalCommandsExecuted()
                    + " | Context saved: " + transaction.rewardContextSaved()), false);
            // A null previous balance is shown as "not recorded" rather than "null".
            source.method_9226(() -> class_2561.method_43470("Previous internal balance: "
                    + (transaction.internalBalanceBefore() == null ? "not recorded" : transaction.internalBalanceBefore())), false);
            // Only whether the serialized Pokémon data and the rollback plan exist is shown, as
            // booleans; null and blank both count as absent. Their contents are never printed.
            source.method_9226(() -> class_2561.method_43470("Full data stored: " + (transaction.pokemonData() != null && !transaction.pokemonData().isBlank())
                    + " | Rollback plan stored: " + (transaction.rollbackCommandsData() != null && !transaction.rollbackCommandsData().isBlank())), false);
            // Instant.EPOCH is treated like null, as "never restored", so the line appears only
            // for a real timestamp.
            if (transaction.restoredAt() != null && !transaction.restoredAt().equals(Instant.EPOCH)) {
                source.method_9226(() -> class_2561.method_43470("Restored at: " + transaction.restoredAt()), false);
            }
            // failureReason is used as non-null text, with blank meaning no failure; only
            // non-blank reasons are printed, on the second output path.
            if (!transaction.failureReason().isBlank()) {
                source.method_9213(class_2561.method_43470("Failure reason: " + transaction.failureReason()));
            }
            return 1;
        }).orElseGet(() -> {
            source.method_9213(class_2561.method_43470("Unknown transaction: " + id));
            return 0;
        });
    }

    /**
     * Passes the target player, the transaction id and the source's identity to the recovery
     * service. The switch expression has no default, so it must name every RestoreResult constant;
     * a new constant will not compile until it gets a case here. NOT_FOUND also covers a player
     * that does not own the transaction.
     */
    private static int restoreTransaction(class_2168 source, String id, class_3222 player) {
        RecoveryService.RestoreResult result = ZenreTecMod.context().recovery()
                .restoreTransaction(player, id, source.method_9214());
        return switch (result) {
            case RESTORED -> {
                source.method_9226(() -> class_2561.method_43470("Transaction restored safely: " + id), true);
                yield 1;
            }
            case ALREADY_PRESENT -> {
                source.method_9226(() -> class_2561.method_43470("Pokémon was already present; transaction reconciled: " + id), true);
                yield 1;
            }
            // Returns 1 because the Pokémon itself came back, yet it prints on the second path and
            // names MANUAL_REVIEW, since the reward rollback was not confirmed.
            case RESTORED_REWARD_UNVERIFIED -> {
                source.method_9213(class_2561.method_43470("Pokémon restored, but external reward rollback could not be verified. The transaction remains in MANUAL_REVIEW: " + id));
                yield 1;
            }
            case NOT_FOUND -> {
                source.method_9213(class_2561.method_43470("Unknown transaction or player mismatch: " + id));
                yield 0;
            }
            case FAILED -> {
                source.method_9213(class_2561.method_43470("Transaction could not be restored. Check the server log: " + id));
                yield 0;
            }
        };
    }

    /**
     * A false result from the event service covers both an unknown id and a disabled event; the
     * message cannot tell them apart.
     */
    private static int startEvent(class_2168 source, String id) {
        boolean result = ZenreTecMod.context().events().start(id);
        if (result) {
            source.method_9226(() -> class_2561.method_43470("Event started: " + id), true);
        } else {
            source.method_9213(class_2561.method_43470("Unknown or disabled event: " + id));
        }
        return result ? 1 : 0;
    }

    /**
     * Returns 1 without checking whether an event was active before the stop.
     */
    private static int stopEvent(class_2168 source) {
        ZenreTecMod.context().events().stop();
        source.method_9226(() -> class_2561.method_43470("Manual event stopped."), true);
        return 1;
    }

    /**
     * Shows "<id> ×<multiplier>" for the active event, or "none" when the Optional is empty.
     */
    private static int eventStatus(class_2168 source) {
        String text = ZenreTecMod.context().events().active()
                .map(event -> event.id + " ×" + event.multiplier)
                .orElse("none");
        source.method_9226(() -> class_2561.method_43470("Active recycle event: " + text), false);
        return 1;
    }

    /**
     * With set true, the amount is clamped to the range from zero to the configured maximum
     * balance before it is stored. For example, set 5000 with a maximum of 1000 stores 1000. With
     * set false, the signed delta and the maximum go to the repository's addPoints, whose returned
     * value is the balance reported. Only the target player object receives the confirmation; the
     * admin source is never passed in, so this handler sends it nothing.
     */
    private static int changePoints(class_3222 player, BigDecimal amount, boolean set) {
        BigDecimal value;
        if (set) {
            value = amount.max(BigDecimal.ZERO)
                    .min(ZenreTecMod.context().configManager().config().economy.maximumBalance);
            ZenreTecMod.context().repository().setPoints(player.method_5667(), value);
        } else {
            value = ZenreTecMod.context().repository().addPoints(player.method_5667(), amount,
                    ZenreTecMod.context().configManager().config().economy.maximumBalance);
        }
        player.method_43496(ZenreTecMod.context().language().text(player,
                "points_admin_updated",
                "points", value,
                "points_name", ZenreTecMod.context().configManager().config().economy.pointsName,
                "points_short", ZenreTecMod.context().configManager().config().economy.pointsShortName));
        return 1;
    }

    /**
     * Clears the target's daily counters in the repository, then tells the target player; the
     * admin source gets no message from this handler.
     */
    private static int resetLimit(class_3222 player) {
        ZenreTecMod.context().repository().resetDaily(player.method_5667());
        player.method_43496(ZenreTecMod.context().language().text(player, "daily_limit_reset_admin"));
        return 1;
    }

    /**
     * The scheduler decides whether the reset runs and is given a value taken from the source. A
     * false result is reported to the caller as a block caused by invalid configuration.
     */
    private static int rankingReset(class_2168 source) {
        boolean success = ZenreTecMod.context().scheduler().forceRankingReset(source.method_9211());
        if (success) {
            source.method_9226(() -> class_2561.method_43470("Weekly ranking reset completed."), true);
        } else {
            source.method_9213(class_2561.method_43470("Ranking reset was blocked because the configuration is invalid."));
        }
        return success ? 1 : 0;
    }

    /**
     * Asks the repository for at most 20 records, with an empty result still counting as success.
     * Status "COMPLETED", in any letter case, goes to the first output path. Any other status goes
     * to the second, with " reason=…" added only when a reason is present. The command returns 1
     * even when some payouts are not completed.
     */
    private static int rankingPayouts(class_2168 source) {
        List<WeeklyPayout> payouts = ZenreTecMod.context().repository().weeklyPayouts(20);
        if (payouts.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No durable weekly payout records."), false);
            return 1;
        }
        source.method_9226(() -> class_2561.method_43470("Latest weekly payout records:"), false);
        payouts.forEach(payout -> {
            String line = payout.weekKey() + " #" + payout.position() + " " + payout.playerName()
                    + " status=" + payout.status() + " commands=" + payout.commandsExecuted();
            if ("COMPLETED".equalsIgnoreCase(payout.status())) {
                source.method_9226(() -> class_2561.method_43470(line), false);
            } else {
                source.method_9213(class_2561.method_43470(line
                        + (payout.failureReason().isBlank() ? "" : " reason=" + payout.failureReason())));
            }
        });
        return 1;
    }

    /**
     * When enforcement is turned off in the configuration, every source passes, including sources
     * that are not players. When it is on, any exception, whether from resolving the player or
     * from the permission check, counts as a denial, so non-player sources cannot reach "recycle"
     * commands.
     */
    private static boolean playerPermission(class_2168 source, String permission) {
        if (!ZenreTecMod.context().configManager().config().permissions.enforcePlayerPermissions) {
            return true;
        }
        try {
            return ZenreTecMod.context().permissions().has(source.method_9207(), permission);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The configured admin level is clamped to 1–4: 0 becomes 1 and 7 becomes 4. A source that
     * passes the level check is admitted without a permission-node lookup. Otherwise the
     * configured admin node is checked for the player, and any exception during that lookup denies
     * access.
     */
    private static boolean adminPermission(class_2168 source) {
        int level = Math.max(1, Math.min(4,
                ZenreTecMod.context().configManager().config().permissions.adminPermissionLevel));
        if (source.method_9259(level)) {
            return true;
        }
        try {
            return ZenreTecMod.context().permissions().has(source.method_9207(),
                    ZenreTecMod.context().configManager().config().permissions.admin);
        } catch (Exception ignored) {
            return false;
        }
    }
}
