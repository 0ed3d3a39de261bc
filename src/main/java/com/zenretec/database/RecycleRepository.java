/*
 * Stores the recycling records of a Pokémon mod in one SQLite file through a single JDBC
 * connection. The records are transactions, per-player daily and weekly tallies, point balances,
 * weekly ranking archives and payouts, Pokémon protection flags, language preferences and
 * key/value metadata. initialize must run before anything else: it opens the connection, creates
 * the tables, adds missing columns to older transaction tables and backfills them. A transaction
 * row is created by insertPending in status CREATED. setRewardContext, setExternalCommandsExecuted
 * and markTransaction update it, and completeTransaction finishes it in one SQL transaction, while
 * markRestored reverses the statistics and the Pokémon claim it applied. SQL errors are logged and
 * rethrown as IllegalStateException through databaseError.
 */
package com.zenretec.database;

import com.zenretec.ZenreTecMod;
import com.zenretec.model.DailyUsage;
import com.zenretec.model.HistoryEntry;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RankingEntry;
import com.zenretec.model.RecoverableTransaction;
import com.zenretec.model.RecycleQuote;
import com.zenretec.model.WeeklyPayout;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * SQLite repository for ZenreTec.
 * <p>
 * All public methods are synchronized and share a single connection.
 */
public final class RecycleRepository {
    /**
     * Folder that holds the database file; initialize appends the file name zenretec.db to it.
     */
    private final Path dataDirectory;
    /**
     * The one connection every method uses. It is null until initialize runs. markRestored,
     * completeTransaction and archiveAndClearWeek switch its auto-commit off and back on, so it is
     * only touched inside the object's lock.
     */
    private Connection connection;

    /**
     * Only records the directory; no file or database work happens until initialize.
     */
    public RecycleRepository(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /**
     * Must run before every other method, because they all dereference connection. The schema
     * steps are repeatable: CREATE TABLE and CREATE INDEX use IF NOT EXISTS, ensureColumn adds
     * only absent columns, and the backfill uses INSERT OR IGNORE. Any failure, including a
     * missing driver class, becomes an IllegalStateException, except failed index creation, which
     * is only logged.
     */
    public synchronized void initialize() {
        try {
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL; a
            // ClassNotFoundException is caught by the outer catch of Exception.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory.resolve("zenretec.db"));
            try (Statement statement = connection.createStatement()) {
                // WAL journaling lets reads run while a write is in progress. SQLite applies
                // foreign_keys per connection, so it is set on each open. busy_timeout makes a
                // locked database wait up to 5000 ms before raising an error.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA foreign_keys=ON");
                statement.execute("PRAGMA busy_timeout=5000");

                // Money values are TEXT holding BigDecimal plain strings, so amounts keep exact
                // decimal digits. Flags are INTEGER 0/1 and times are epoch milliseconds. The
                // columns with defaults are the same ones ensureColumn adds to older tables, with
                // identical definitions.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS transactions (
                          id TEXT PRIMARY KEY, player_uuid TEXT NOT NULL, player_name TEXT NOT NULL,
                          pokemon_uuid TEXT NOT NULL, species_id TEXT NOT NULL, pokemon_name TEXT NOT NULL,
                          level INTEGER NOT NULL, shiny INTEGER NOT NULL, iv_total INTEGER NOT NULL,
                          gross_value TEXT NOT NULL, tax_value TEXT NOT NULL, final_value TEXT NOT NULL,
                          permission_multiplier TEXT NOT NULL, event_multiplier TEXT NOT NULL,
                          event_id TEXT NOT NULL, status TEXT NOT NULL, failure_reason TEXT NOT NULL,
                          pokemon_data TEXT NOT NULL DEFAULT '', storage_source TEXT NOT NULL DEFAULT 'pc',
                          reward_state TEXT NOT NULL DEFAULT 'NONE', updated_at INTEGER NOT NULL DEFAULT 0,
                          restored_at INTEGER NOT NULL DEFAULT 0,
                          economy_mode TEXT NOT NULL DEFAULT 'INTERNAL_POINTS',
                          internal_balance_before TEXT NOT NULL DEFAULT '',
                          external_commands_executed INTEGER NOT NULL DEFAULT 0,
                          reward_context_saved INTEGER NOT NULL DEFAULT 0,
                          reward_commands_data TEXT NOT NULL DEFAULT '',
                          rollback_commands_data TEXT NOT NULL DEFAULT '',
                          usage_date TEXT NOT NULL DEFAULT '', week_key TEXT NOT NULL DEFAULT '',
                          statistics_applied INTEGER NOT NULL DEFAULT 0,
                          completed_at INTEGER NOT NULL DEFAULT 0,
                          created_at INTEGER NOT NULL
                        )
                        """);
                // One row per player per date string; dates come from LocalDate.toString, for
                // example 2024-03-07, so the key depends on that ISO format.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS daily_usage (
                          player_uuid TEXT NOT NULL, usage_date TEXT NOT NULL,
                          recycle_count INTEGER NOT NULL, total_reward TEXT NOT NULL,
                          PRIMARY KEY(player_uuid, usage_date)
                        )
                        """);
                // Internal point balance per player, stored as a decimal string and read back with
                // new BigDecimal.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS points (
                          player_uuid TEXT PRIMARY KEY, balance TEXT NOT NULL
                        )
                        """);
                // Live leaderboard rows keyed by week key and player. Every upsert overwrites
                // player_name, so the latest name given is the one shown.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS weekly_stats (
                          week_key TEXT NOT NULL, player_uuid TEXT NOT NULL, player_name TEXT NOT NULL,
                          recycle_count INTEGER NOT NULL, total_reward TEXT NOT NULL, best_reward TEXT NOT NULL,
                          PRIMARY KEY(week_key, player_uuid)
                        )
                        """);
                // Snapshot of a finished ranking, keyed by archive week key and position.
                // archiveAndClearWeek inserts with positional VALUES, so this column order must
                // not change.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS weekly_archive (
                          week_key TEXT NOT NULL, position INTEGER NOT NULL, player_uuid TEXT NOT NULL,
                          player_name TEXT NOT NULL, recycle_count INTEGER NOT NULL,
                          total_reward TEXT NOT NULL, best_reward TEXT NOT NULL,
                          archived_at INTEGER NOT NULL,
                          PRIMARY KEY(week_key, position)
                        )
                        """);
                // One payout row per ranked position per week. The composite primary key is what
                // lets beginWeeklyPayout claim a slot only once.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS weekly_payouts (
                          week_key TEXT NOT NULL, position INTEGER NOT NULL,
                          player_uuid TEXT NOT NULL, player_name TEXT NOT NULL,
                          status TEXT NOT NULL, commands_executed INTEGER NOT NULL DEFAULT 0,
                          failure_reason TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL,
                          PRIMARY KEY(week_key, position)
                        )
                        """);
                // One language code per player, read by language with a caller-supplied fallback.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS player_preferences (
                          player_uuid TEXT PRIMARY KEY, language TEXT NOT NULL
                        )
                        """);
                // Free-form key/value store accessed through meta and setMeta.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS meta (
                          meta_key TEXT PRIMARY KEY, meta_value TEXT NOT NULL
                        )
                        """);
                // Because pokemon_uuid is the primary key, each Pokémon can be claimed by at most
                // one transaction. The UNIQUE transaction_id ties each claim to a single
                // transaction, which lets markRestored release it by transaction id.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS processed_pokemon (
                          pokemon_uuid TEXT PRIMARY KEY,
                          transaction_id TEXT NOT NULL UNIQUE,
                          player_uuid TEXT NOT NULL,
                          completed_at INTEGER NOT NULL
                        )
                        """);
                // A row means the player has marked that Pokémon protected; clearing the flag
                // deletes the row.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS protected_pokemon (
                          player_uuid TEXT NOT NULL,
                          pokemon_uuid TEXT NOT NULL,
                          protected_at INTEGER NOT NULL,
                          PRIMARY KEY(player_uuid, pokemon_uuid)
                        )
                        """);

                // Older databases are migrated in place by adding any missing columns.
                ensureColumn(statement, "transactions", "pokemon_data", "TEXT NOT NULL DEFAULT ''");
                // These run before the backfill and index statements below, because the backfill
                // writes statistics_applied and the other methods read these columns.
                ensureColumn(statement, "transactions", "storage_source", "TEXT NOT NULL DEFAULT 'pc'");
                ensureColumn(statement, "transactions", "reward_state", "TEXT NOT NULL DEFAULT 'NONE'");
                ensureColumn(statement, "transactions", "updated_at", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(statement, "transactions", "restored_at", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(statement, "transactions", "economy_mode", "TEXT NOT NULL DEFAULT 'INTERNAL_POINTS'");
                ensureColumn(statement, "transactions", "internal_balance_before", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(statement, "transactions", "external_commands_executed", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(statement, "transactions", "reward_context_saved", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(statement, "transactions", "reward_commands_data", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(statement, "transactions", "rollback_commands_data", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(statement, "transactions", "usage_date", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(statement, "transactions", "week_key", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(statement, "transactions", "statistics_applied", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(statement, "transactions", "completed_at", "INTEGER NOT NULL DEFAULT 0");
                // Backfill for rows written before statistics_applied existed: every completed
                // transaction is treated as already counted, so markRestored will subtract it.
                // Rerunning on each start changes nothing, because completeTransaction already
                // sets the flag to 1 on completed rows.
                statement.executeUpdate("UPDATE transactions SET statistics_applied=1 WHERE status='COMPLETED'");
                // Claims the Pokémon of every completed transaction. INSERT OR IGNORE keeps
                // existing claims; if two completed rows share a Pokémon UUID, the first one
                // inserted keeps it. created_at stands in for completed_at because older rows may
                // lack a completion time.
                statement.executeUpdate("""
                        INSERT OR IGNORE INTO processed_pokemon(pokemon_uuid,transaction_id,player_uuid,completed_at)
                        SELECT pokemon_uuid,id,player_uuid,created_at FROM transactions WHERE status='COMPLETED'
                        """);
                // Indexes sit in their own try so a failure only logs a warning and startup
                // continues. The first index serves the player/status filtering in
                // recoverableTransactions.
                try {
                    statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_transactions_recovery ON transactions(player_uuid,status)");
                    statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_transactions_pokemon_uuid ON transactions(pokemon_uuid)");
                    statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_processed_pokemon_player ON processed_pokemon(player_uuid)");
                } catch (SQLException indexError) {
                    ZenreTecMod.LOGGER.warn("Unable to create one or more ZenreTec transaction indexes", indexError);
                }
            }
        } catch (Exception exception) {
            // Wraps both SQL errors and the driver-loading error, so callers see one unchecked
            // exception type for a failed start.
            throw new IllegalStateException("Unable to initialize ZenreTec SQLite database", exception);
        }
    }

    /**
     * Inserts a transaction in status CREATED, with reward_state NONE, an empty failure reason and
     * restored_at 0. Columns not listed, such as economy_mode, usage_date, week_key and
     * statistics_applied, take their schema defaults until later calls fill them. A repeated id
     * violates the primary key and surfaces as IllegalStateException.
     */
    public synchronized void insertPending(String id, UUID playerUuid, String playerName, PokemonSnapshot pokemon, RecycleQuote quote, String pokemonData, String storageSource, Instant now) {
        String sql = """
                INSERT INTO transactions(id,player_uuid,player_name,pokemon_uuid,species_id,pokemon_name,level,shiny,iv_total,
                gross_value,tax_value,final_value,permission_multiplier,event_multiplier,event_id,status,failure_reason,
                pokemon_data,storage_source,reward_state,updated_at,restored_at,created_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The counter walks the 23 placeholders in column-list order. Adding a column means
            // adding its name, a ? and a setter at the matching position.
            int i = 1;
            ps.setString(i++, id);
            ps.setString(i++, playerUuid.toString());
            ps.setString(i++, playerName);
            ps.setString(i++, pokemon.uuid().toString());
            ps.setString(i++, pokemon.speciesId());
            ps.setString(i++, pokemon.displayName());
            ps.setInt(i++, pokemon.level());
            // Stored as 1 or 0; history reads it back with == 1.
            ps.setInt(i++, pokemon.shiny() ? 1 : 0);
            ps.setInt(i++, pokemon.ivTotal());
            // toPlainString avoids exponent notation, so a value like 1E+3 is stored as 1000. Both
            // new BigDecimal and the CAST AS REAL in ranking can parse that form.
            ps.setString(i++, quote.grossValue().toPlainString());
            ps.setString(i++, quote.taxValue().toPlainString());
            ps.setString(i++, quote.finalValue().toPlainString());
            ps.setString(i++, quote.permissionMultiplier().toPlainString());
            ps.setString(i++, quote.eventMultiplier().toPlainString());
            ps.setString(i++, quote.activeEvent());
            ps.setString(i++, "CREATED");
            ps.setString(i++, "");
            // Null data and source become an empty string and pc, because both columns are NOT
            // NULL.
            ps.setString(i++, pokemonData == null ? "" : pokemonData);
            ps.setString(i++, storageSource == null ? "pc" : storageSource);
            ps.setString(i++, "NONE");
            ps.setLong(i++, now.toEpochMilli());
            ps.setLong(i++, 0L);
            // The last placeholder takes i without incrementing; created_at and updated_at both
            // get the same now.
            ps.setLong(i, now.toEpochMilli());
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Reward-context overload that records no reward or rollback command data; both are stored as
     * empty strings.
     */
    public synchronized void setRewardContext(String id, String economyMode, BigDecimal internalBalanceBefore) {
        setRewardContext(id, economyMode, internalBalanceBefore, "", "");
    }

    /**
     * Records how a reward is paid before it is paid, so a recovered transaction carries its
     * economy mode, prior balance and command lists. A null mode becomes INTERNAL_POINTS. A null
     * balance is stored as an empty string, which decimalOrNull turns back into null. An unknown
     * id updates no row and raises no error.
     */
    public synchronized void setRewardContext(String id, String economyMode, BigDecimal internalBalanceBefore,
                                              String rewardCommandsData, String rollbackCommandsData) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE transactions SET economy_mode=?,internal_balance_before=?,reward_context_saved=1,reward_commands_data=?,rollback_commands_data=?,updated_at=? WHERE id=?")) {
            ps.setString(1, economyMode == null ? "INTERNAL_POINTS" : economyMode);
            ps.setString(2, internalBalanceBefore == null ? "" : internalBalanceBefore.toPlainString());
            ps.setString(3, rewardCommandsData == null ? "" : rewardCommandsData);
            ps.setString(4, rollbackCommandsData == null ? "" : rollbackCommandsData);
            ps.setLong(5, Instant.now().toEpochMilli());
            ps.setString(6, id);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Records how many external reward commands have run so far. Negative counts are stored as 0,
     * so -3 becomes 0. An unknown id updates no row.
     */
    public synchronized void setExternalCommandsExecuted(String id, int count) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE transactions SET external_commands_executed=?,updated_at=? WHERE id=?")) {
            ps.setInt(1, Math.max(0, count));
            ps.setLong(2, Instant.now().toEpochMilli());
            ps.setString(3, id);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Status-only form; reward_state keeps whatever value it already has.
     */
    public synchronized void markTransaction(String id, String status, String reason) {
        markTransaction(id, status, reason, null);
    }

    /**
     * Picks one of two statements depending on whether rewardState is null, and the counter keeps
     * the placeholders aligned. With a reward state, updated_at is parameter 4 and id is 5;
     * without one, they are 3 and 4. Any status string is accepted without checking the current
     * status, and an unknown id changes nothing.
     */
    public synchronized void markTransaction(String id, String status, String reason, String rewardState) {
        String sql = rewardState == null
                ? "UPDATE transactions SET status=?, failure_reason=?, updated_at=? WHERE id=?"
                : "UPDATE transactions SET status=?, failure_reason=?, reward_state=?, updated_at=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, status);
            ps.setString(i++, reason == null ? "" : reason);
            if (rewardState != null) {
                ps.setString(i++, rewardState);
            }
            ps.setLong(i++, Instant.now().toEpochMilli());
            ps.setString(i, id);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Reverses one transaction in a single SQL transaction. It subtracts its statistics, marks it
     * RESTORED with reward_state ROLLED_BACK and statistics_applied 0, and deletes its
     * processed_pokemon claim so the same Pokémon can be recycled again. Any SQL error rolls
     * everything back and is rethrown.
     */
    public synchronized void markRestored(String id, String reason) {
        try {
            connection.setAutoCommit(false);
            // Must run before the UPDATE, because it decides from statistics_applied whether
            // anything is counted. After the UPDATE, that flag is already 0 and nothing would be
            // subtracted.
            rollbackStatisticsForTransaction(id);
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE transactions SET status='RESTORED',failure_reason=?,reward_state='ROLLED_BACK',statistics_applied=0,restored_at=?,updated_at=? WHERE id=?")) {
                long now = Instant.now().toEpochMilli();
                ps.setString(1, reason == null ? "" : reason);
                ps.setLong(2, now);
                ps.setLong(3, now);
                ps.setString(4, id);
                ps.executeUpdate();
            }
            // Releases the duplicate-prevention claim. If completion ran with duplicate prevention
            // off, there is no claim and this deletes nothing.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM processed_pokemon WHERE transaction_id=?")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
            connection.commit();
        } catch (SQLException exception) {
            // Rollback errors are swallowed so the exception thrown is the original SQL failure.
            try { connection.rollback(); } catch (SQLException ignored) {}
            throw databaseError(exception);
        } finally {
            // Restoring auto-commit matters because the connection is shared; otherwise later
            // single-statement methods would run inside a transaction that never commits.
            try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    /**
     * Removes this transaction's contribution from the daily and weekly tallies. The daily row is
     * adjusted by subtraction. The weekly row is recomputed from the other completed transactions,
     * because best_reward cannot be undone by subtraction. It runs inside markRestored's open
     * transaction and lets SQLException propagate to that method's rollback.
     */
    private void rollbackStatisticsForTransaction(String id) throws SQLException {
        String playerUuid = null;
        String playerName = null;
        String usageDate = null;
        String weekKey = null;
        BigDecimal reward = BigDecimal.ZERO;
        boolean applied = false;
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT player_uuid,player_name,final_value,usage_date,week_key,statistics_applied FROM transactions WHERE id=?")) {
            select.setString(1, id);
            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    playerUuid = rs.getString(1);
                    playerName = rs.getString(2);
                    // final_value is a NOT NULL decimal string written with toPlainString by
                    // insertPending, so it parses directly.
                    reward = new BigDecimal(rs.getString(3));
                    usageDate = rs.getString(4);
                    weekKey = rs.getString(5);
                    applied = rs.getInt(6) == 1;
                }
            }
        }
        // An unknown id, or a transaction whose statistics were never applied or were already
        // reversed, changes nothing. Restoring the same transaction twice therefore subtracts only
        // once.
        if (!applied || playerUuid == null) {
            // Only transactions that applied statistics are rolled back.
            return;
        }

        // usage_date stays blank for transactions that never completed and for rows older than the
        // column, so no daily row is touched for them.
        if (usageDate != null && !usageDate.isBlank()) {
            DailyUsage current = dailyUsageRaw(playerUuid, usageDate);
            // Example: a stored day of 3 recycles and 150.00, minus this 40.00, gives 2 and
            // 110.00. Both values stop at zero. If resetDaily already removed the row, it reads as
            // empty, the result is 0 and 0, and the row is deleted again, which affects nothing.
            int newCount = Math.max(0, current.count() - 1);
            BigDecimal newReward = current.reward().subtract(reward).max(BigDecimal.ZERO);
            // The row is deleted only when both the count and the reward reach zero, so a day
            // whose only recycle is restored leaves no row behind.
            if (newCount == 0 && newReward.signum() == 0) {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM daily_usage WHERE player_uuid=? AND usage_date=?")) {
                    delete.setString(1, playerUuid);
                    delete.setString(2, usageDate);
                    delete.executeUpdate();
                }
            } else {
                upsertDailyRaw(playerUuid, usageDate, newCount, newReward);
            }
        }

        if (weekKey != null && !weekKey.isBlank()) {
            // Example: if the other completed rewards this week are 20 and 35, the row becomes
            // count 2, total 55, best 35, even when the restored one was 80. The explicit
            // exclusion matters because this transaction's status is still COMPLETED at this
            // point.
            WeeklyAggregate aggregate = aggregateCompletedWeek(playerUuid, weekKey, id);
            // With no other completed transactions left, the row is deleted so the player drops
            // out of ranking for that week.
            if (aggregate.count() == 0) {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM weekly_stats WHERE week_key=? AND player_uuid=?")) {
                    delete.setString(1, weekKey);
                    delete.setString(2, playerUuid);
                    delete.executeUpdate();
                }
            } else {
                // Keeps the name stored on the transaction; Unknown is used only if it is null.
                upsertWeeklyRaw(weekKey, playerUuid, playerName == null ? "Unknown" : playerName,
                        aggregate.count(), aggregate.total(), aggregate.best());
            }
        }
    }

    /**
     * Moves a transaction to MANUAL_REVIEW and stamps restored_at. Unlike markRestored, it leaves
     * the statistics, reward_state, statistics_applied and the processed_pokemon claim unchanged.
     * A null reason is replaced by a fixed default text.
     */
    public synchronized void markManualRestored(String id, String reason) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE transactions SET status='MANUAL_REVIEW',failure_reason=?,restored_at=?,updated_at=? WHERE id=?")) {
            long now = Instant.now().toEpochMilli();
            ps.setString(1, reason == null ? "manual_restore_reward_unverified" : reason);
            ps.setLong(2, now);
            ps.setLong(3, now);
            ps.setString(4, id);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * True while a transaction holds a claim on this Pokémon. Claims come from completeTransaction
     * with duplicate prevention on and from the startup backfill; markRestored releases them.
     */
    public synchronized boolean hasProcessedPokemon(UUID pokemonUuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM processed_pokemon WHERE pokemon_uuid=? LIMIT 1")) {
            ps.setString(1, pokemonUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Matches the exact player and Pokémon pair, so a flag set by one player has no effect for
     * another.
     */
    public synchronized boolean isPokemonProtected(UUID playerUuid, UUID pokemonUuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM protected_pokemon WHERE player_uuid=? AND pokemon_uuid=? LIMIT 1")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, pokemonUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * true upserts the pair and refreshes protected_at; false deletes it. Protecting twice or
     * unprotecting an absent pair raises no error.
     */
    public synchronized void setPokemonProtected(UUID playerUuid, UUID pokemonUuid, boolean protectedValue) {
        try {
            if (protectedValue) {
                try (PreparedStatement ps = connection.prepareStatement("""
                        INSERT INTO protected_pokemon(player_uuid,pokemon_uuid,protected_at) VALUES(?,?,?)
                        ON CONFLICT(player_uuid,pokemon_uuid) DO UPDATE SET protected_at=excluded.protected_at
                        """)) {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, pokemonUuid.toString());
                    ps.setLong(3, Instant.now().toEpochMilli());
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM protected_pokemon WHERE player_uuid=? AND pokemon_uuid=?")) {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, pokemonUuid.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Atomically marks a transaction as completed and applies the daily and weekly statistics
     * in a single database transaction. Returns false when duplicate prevention is enabled and
     * the Pokémon has already been processed.
     */
    public synchronized boolean completeTransaction(String id, UUID pokemonUuid, UUID playerUuid, String playerName,
                                                    LocalDate usageDate, String weekKey,
                                                    BigDecimal reward, boolean preventDuplicateRewards) {
        // The null checks run before auto-commit is switched off, so a NullPointerException never
        // leaves the shared connection in manual-commit mode. playerName alone may be null.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(pokemonUuid, "pokemonUuid");
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(usageDate, "usageDate");
        Objects.requireNonNull(weekKey, "weekKey");
        Objects.requireNonNull(reward, "reward");
        try {
            connection.setAutoCommit(false);
            // INSERT OR IGNORE writes no row when the Pokémon is already claimed (primary key) or
            // this transaction already holds a claim (UNIQUE). In either case the method returns
            // false and nothing else changes. With prevention off, no claim is recorded, so
            // hasProcessedPokemon stays false for this Pokémon.
            if (preventDuplicateRewards) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT OR IGNORE INTO processed_pokemon(pokemon_uuid,transaction_id,player_uuid,completed_at) VALUES(?,?,?,?)")) {
                    insert.setString(1, pokemonUuid.toString());
                    insert.setString(2, id);
                    insert.setString(3, playerUuid.toString());
                    insert.setLong(4, Instant.now().toEpochMilli());
                    if (insert.executeUpdate() != 1) {
                        // Explicit rollback before returning; the finally block still switches
                        // auto-commit back on.
                        connection.rollback();
                        return false;
                    }
                }
            }

            // Daily read-then-upsert inside the open transaction. Example: a stored 2 recycles and
            // 30.00, plus a reward of 12.50, becomes 3 and 42.50.
            DailyUsage daily = dailyUsageRaw(playerUuid.toString(), usageDate.toString());
            upsertDailyRaw(playerUuid.toString(), usageDate.toString(), daily.count() + 1, daily.reward().add(reward));
            // Weekly counterpart. Example: a stored 4 recycles, total 100.00 and best 20.00, plus
            // 12.50, becomes 5, 112.50, and best stays 20.00.
            WeeklyAggregate weekly = weeklyAggregateRaw(weekKey, playerUuid.toString());
            upsertWeeklyRaw(weekKey, playerUuid.toString(), playerName == null ? "Unknown" : playerName,
                    weekly.count() + 1, weekly.total().add(reward), weekly.best().max(reward));

            // The status update comes last. If the id matches no row, the rollback also undoes the
            // claim and both tallies. Storing usage_date, week_key and statistics_applied=1
            // records exactly where the reward was counted, which rollbackStatisticsForTransaction
            // needs to reverse it.
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE transactions SET status='COMPLETED',failure_reason='',reward_state='APPLIED',
                    usage_date=?,week_key=?,statistics_applied=1,completed_at=?,updated_at=? WHERE id=?
                    """)) {
                long now = Instant.now().toEpochMilli();
                update.setString(1, usageDate.toString());
                update.setString(2, weekKey);
                update.setLong(3, now);
                update.setLong(4, now);
                update.setString(5, id);
                if (update.executeUpdate() != 1) {
                    connection.rollback();
                    throw new SQLException("Unknown transaction while completing: " + id);
                }
            }
            connection.commit();
            return true;
        } catch (SQLException exception) {
            try { connection.rollback(); } catch (SQLException ignored) {}
            throw databaseError(exception);
        } finally {
            try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    /**
     * Shortcut with a zero reward, the name Unknown, and today's ISO date used both as the usage
     * date and as the week key. It therefore adds one recycle to today's daily row and to a
     * weekly_stats row keyed by that date string.
     */
    public synchronized boolean completeTransaction(String id, UUID pokemonUuid, UUID playerUuid, boolean preventDuplicateRewards) {
        return completeTransaction(id, pokemonUuid, playerUuid, "Unknown", LocalDate.now(),
                LocalDate.now().toString(), BigDecimal.ZERO, preventDuplicateRewards);
    }

    /**
     * Same query as dailyUsage, but it throws SQLException instead of wrapping it, so the calling
     * transaction decides on rollback. A missing row yields DailyUsage.empty().
     */
    private DailyUsage dailyUsageRaw(String playerUuid, String date) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT recycle_count,total_reward FROM daily_usage WHERE player_uuid=? AND usage_date=?")) {
            ps.setString(1, playerUuid);
            ps.setString(2, date);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next()
                        ? new DailyUsage(rs.getInt(1), new BigDecimal(rs.getString(2)))
                        : DailyUsage.empty();
            }
        }
    }

    /**
     * Writes final totals rather than increments, so callers compute the new values first. A
     * negative count or reward is stored as zero.
     */
    private void upsertDailyRaw(String playerUuid, String date, int count, BigDecimal reward) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO daily_usage(player_uuid,usage_date,recycle_count,total_reward) VALUES(?,?,?,?)
                ON CONFLICT(player_uuid,usage_date) DO UPDATE SET
                recycle_count=excluded.recycle_count,total_reward=excluded.total_reward
                """)) {
            ps.setString(1, playerUuid);
            ps.setString(2, date);
            ps.setInt(3, Math.max(0, count));
            ps.setString(4, reward.max(BigDecimal.ZERO).toPlainString());
            ps.executeUpdate();
        }
    }

    /**
     * Reads the stored weekly row inside the caller's transaction; a missing row yields count 0
     * and zero total and best.
     */
    private WeeklyAggregate weeklyAggregateRaw(String weekKey, String playerUuid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT recycle_count,total_reward,best_reward FROM weekly_stats WHERE week_key=? AND player_uuid=?")) {
            ps.setString(1, weekKey);
            ps.setString(2, playerUuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next()
                        ? new WeeklyAggregate(rs.getInt(1), new BigDecimal(rs.getString(2)),
                        new BigDecimal(rs.getString(3)))
                        : WeeklyAggregate.empty();
            }
        }
    }

    /**
     * Upserts final weekly values and replaces the stored name. Negative count, total and best are
     * each stored as zero.
     */
    private void upsertWeeklyRaw(String weekKey, String playerUuid, String playerName,
                                 int count, BigDecimal total, BigDecimal best) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO weekly_stats(week_key,player_uuid,player_name,recycle_count,total_reward,best_reward)
                VALUES(?,?,?,?,?,?) ON CONFLICT(week_key,player_uuid) DO UPDATE SET
                player_name=excluded.player_name,recycle_count=excluded.recycle_count,
                total_reward=excluded.total_reward,best_reward=excluded.best_reward
                """)) {
            ps.setString(1, weekKey);
            ps.setString(2, playerUuid);
            ps.setString(3, playerName);
            ps.setInt(4, Math.max(0, count));
            ps.setString(5, total.max(BigDecimal.ZERO).toPlainString());
            ps.setString(6, best.max(BigDecimal.ZERO).toPlainString());
            ps.executeUpdate();
        }
    }

    /**
     * Sums final_value over the player's completed, counted transactions in that week, excluding
     * excludedId. It starts from zeros, so no matches give count 0, which the caller treats as an
     * empty week. The result is only correct if each counted transaction added exactly its
     * final_value to weekly_stats.
     */
    private WeeklyAggregate aggregateCompletedWeek(String playerUuid, String weekKey, String excludedId) throws SQLException {
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal best = BigDecimal.ZERO;
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT final_value FROM transactions WHERE player_uuid=? AND week_key=?
                AND status='COMPLETED' AND statistics_applied=1 AND id<>?
                """)) {
            ps.setString(1, playerUuid);
            ps.setString(2, weekKey);
            ps.setString(3, excludedId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal value = new BigDecimal(rs.getString(1));
                    count++;
                    total = total.add(value);
                    best = best.max(value);
                }
            }
        }
        return new WeeklyAggregate(count, total, best);
    }

    /**
     * Count, total and best for one player-week; empty() is the starting value for a player with
     * no stored row.
     */
    private record WeeklyAggregate(int count, BigDecimal total, BigDecimal best) {
        static WeeklyAggregate empty() { return new WeeklyAggregate(0, BigDecimal.ZERO, BigDecimal.ZERO); }
    }

    /**
     * Runs SELECT 1 on the shared connection. An SQL error is logged and reported as false rather
     * than thrown, unlike the other public methods.
     */
    public synchronized boolean healthCheck() {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1")) {
            return rs.next() && rs.getInt(1) == 1;
        } catch (SQLException exception) {
            ZenreTecMod.LOGGER.error("ZenreTec database health check failed", exception);
            return false;
        }
    }

    /**
     * Single lookup by id. The SELECT column order must match the positional reads in recoverable.
     */
    public synchronized Optional<RecoverableTransaction> transaction(String id) {
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT id,player_uuid,player_name,pokemon_uuid,species_id,pokemon_name,pokemon_data,
                storage_source,final_value,status,reward_state,failure_reason,economy_mode,
                internal_balance_before,external_commands_executed,reward_context_saved,reward_commands_data,
                rollback_commands_data,restored_at,created_at
                FROM transactions WHERE id=?
                """)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(recoverable(rs)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Unfiltered form that returns unfinished transactions of every player.
     */
    public synchronized List<RecoverableTransaction> recoverableTransactions() {
        return recoverableTransactions(null);
    }

    /**
     * Lists transactions still in an unfinished status, oldest first, so recovery handles them in
     * creation order. COMPLETED, RESTORED, MANUAL_REVIEW and FAILED rows are never returned. The
     * optional player filter adds the only placeholder, which is why it is bound at index 1.
     */
    public synchronized List<RecoverableTransaction> recoverableTransactions(UUID player) {
        List<RecoverableTransaction> result = new ArrayList<>();
        String statuses = "('CREATED','POKEMON_REMOVED','REWARD_PENDING','REWARD_APPLIED','RECOVERY_PENDING','FAILED_RESTORE')";
        String sql = """
                SELECT id,player_uuid,player_name,pokemon_uuid,species_id,pokemon_name,pokemon_data,
                storage_source,final_value,status,reward_state,failure_reason,economy_mode,
                internal_balance_before,external_commands_executed,reward_context_saved,reward_commands_data,
                rollback_commands_data,restored_at,created_at
                FROM transactions WHERE status IN """ + statuses + (player == null ? "" : " AND player_uuid=?")
                + " ORDER BY created_at ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (player != null) {
                ps.setString(1, player.toString());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(recoverable(rs));
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
        return result;
    }

    /**
     * Maps columns 1 to 20 by position for both transaction and recoverableTransactions, so their
     * SELECT lists must stay identical. A blank or unparsable prior balance becomes null. A
     * restored_at of 0 (never restored) becomes Instant.EPOCH, while created_at is converted as
     * stored.
     */
    private RecoverableTransaction recoverable(ResultSet rs) throws SQLException {
        return new RecoverableTransaction(
                rs.getString(1),
                UUID.fromString(rs.getString(2)),
                rs.getString(3),
                UUID.fromString(rs.getString(4)),
                rs.getString(5),
                rs.getString(6),
                rs.getString(7),
                rs.getString(8),
                new BigDecimal(rs.getString(9)),
                rs.getString(10),
                rs.getString(11),
                rs.getString(12),
                rs.getString(13),
                decimalOrNull(rs.getString(14)),
                rs.getInt(15),
                rs.getInt(16) == 1,
                rs.getString(17),
                rs.getString(18),
                instantOrEpoch(rs.getLong(19)),
                Instant.ofEpochMilli(rs.getLong(20)));
    }

    /**
     * Deletes only the transactions row. Daily and weekly tallies and any processed_pokemon claim
     * for that id stay as they are.
     */
    public synchronized void deleteTransaction(String id) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM transactions WHERE id=?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Deletes FAILED, RESTORED and ROLLED_BACK transactions created strictly before the cutoff and
     * returns how many rows went. Completed, in-progress and MANUAL_REVIEW rows are kept.
     */
    public synchronized int purgeOldFailedTransactions(Instant before) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM transactions WHERE created_at<? AND status IN ('FAILED','RESTORED','ROLLED_BACK')")) {
            ps.setLong(1, before.toEpochMilli());
            return ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Public read of a player's day, keyed by the ISO date string; a missing row returns
     * DailyUsage.empty().
     */
    public synchronized DailyUsage dailyUsage(UUID player, LocalDate date) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT recycle_count,total_reward FROM daily_usage WHERE player_uuid=? AND usage_date=?")) {
            ps.setString(1, player.toString());
            ps.setString(2, date.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new DailyUsage(rs.getInt(1), new BigDecimal(rs.getString(2)));
                }
                return DailyUsage.empty();
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Adds to a day's totals by reading them and then upserting the sums, both as separate
     * auto-commit statements under the object's lock. Example: a stored 2 and 30.00, plus count 1
     * and 5.00, gives 3 and 35.00. The sums are written as computed, with no clamping, so a
     * negative count or reward lowers the stored totals.
     */
    public synchronized void addUsage(UUID player, LocalDate date, int count, BigDecimal reward) {
        DailyUsage current = dailyUsage(player, date);
        String sql = """
                INSERT INTO daily_usage(player_uuid,usage_date,recycle_count,total_reward) VALUES(?,?,?,?)
                ON CONFLICT(player_uuid,usage_date) DO UPDATE SET
                recycle_count=excluded.recycle_count,
                total_reward=excluded.total_reward
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setString(2, date.toString());
            ps.setInt(3, current.count() + count);
            ps.setString(4, current.reward().add(reward).toPlainString());
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }


    /**
     * Deletes every daily row of the player across all dates, not only today. Transactions keep
     * their usage_date, so a later markRestored for one of them finds no row, computes zeros and
     * deletes nothing.
     */
    public synchronized void resetDaily(UUID player) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM daily_usage WHERE player_uuid=?")) {
            ps.setString(1, player.toString());
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * A player without a row has a balance of zero.
     */
    public synchronized BigDecimal points(UUID player) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT balance FROM points WHERE player_uuid=?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new BigDecimal(rs.getString(1)) : BigDecimal.ZERO;
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Clamps the new balance to the range from zero to maximum. Example: 90 plus 25 with a maximum
     * of 100 gives 100, and 10 minus 25 gives 0. Because min is applied last, a negative maximum
     * yields that maximum. The result is written and also returned.
     */
    public synchronized BigDecimal addPoints(UUID player, BigDecimal delta, BigDecimal maximum) {
        BigDecimal updated = points(player).add(delta).max(BigDecimal.ZERO).min(maximum);
        setPoints(player, updated);
        return updated;
    }

    /**
     * Overwrites the balance with the given value as is, without the clamping addPoints applies.
     */
    public synchronized void setPoints(UUID player, BigDecimal value) {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO points(player_uuid,balance) VALUES(?,?)
                ON CONFLICT(player_uuid) DO UPDATE SET balance=excluded.balance
                """)) {
            ps.setString(1, player.toString());
            ps.setString(2, value.toPlainString());
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Additive weekly update: counts and rewards are summed and the larger best is kept. Example:
     * a stored 4, 100 and best 40, plus 1, 15 and best 15, gives 5, 115 and best 40. The name is
     * overwritten, values are not clamped, and the read and write are separate auto-commit
     * statements.
     */
    public synchronized void addWeekly(String weekKey, UUID player, String playerName, int count,
                                       BigDecimal reward, BigDecimal best) {
        int currentCount = 0;
        BigDecimal currentReward = BigDecimal.ZERO;
        BigDecimal currentBest = BigDecimal.ZERO;
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT recycle_count,total_reward,best_reward FROM weekly_stats WHERE week_key=? AND player_uuid=?")) {
            select.setString(1, weekKey);
            select.setString(2, player.toString());
            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    currentCount = rs.getInt(1);
                    currentReward = new BigDecimal(rs.getString(2));
                    currentBest = new BigDecimal(rs.getString(3));
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
        String sql = """
                INSERT INTO weekly_stats(week_key,player_uuid,player_name,recycle_count,total_reward,best_reward) VALUES(?,?,?,?,?,?)
                ON CONFLICT(week_key,player_uuid) DO UPDATE SET
                player_name=excluded.player_name,
                recycle_count=excluded.recycle_count,
                total_reward=excluded.total_reward,
                best_reward=excluded.best_reward
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, weekKey);
            ps.setString(2, player.toString());
            ps.setString(3, playerName);
            ps.setInt(4, currentCount + count);
            ps.setString(5, currentReward.add(reward).toPlainString());
            ps.setString(6, currentBest.max(best).toPlainString());
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Returns up to limit rows for the week, highest total first, with ties broken by more
     * recycles. Positions are numbered 1, 2, 3 in result order, so tied players still get distinct
     * positions. In SQLite a negative LIMIT means no upper bound.
     */
    public synchronized List<RankingEntry> ranking(String weekKey, int limit) {
        List<RankingEntry> result = new ArrayList<>();
        // Rewards are stored as text, so they are cast to REAL for ordering.
        String sql = """
                SELECT player_uuid,player_name,recycle_count,total_reward,best_reward
                FROM weekly_stats WHERE week_key=?
                ORDER BY CAST(total_reward AS REAL) DESC,recycle_count DESC LIMIT ?
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, weekKey);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                int position = 1;
                while (rs.next()) {
                    result.add(new RankingEntry(position++, UUID.fromString(rs.getString(1)), rs.getString(2),
                            rs.getInt(3), new BigDecimal(rs.getString(4)), new BigDecimal(rs.getString(5))));
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
        return result;
    }

    /**
     * Archives and clears under the same week key.
     */
    public synchronized void archiveAndClearWeek(String weekKey, List<RankingEntry> entries) {
        archiveAndClearWeek(weekKey, weekKey, entries);
    }

    /**
     * Atomically archives and removes a ranking period. The archive key may differ from the
     * key of the statistics being cleared.
     */
    public synchronized void archiveAndClearWeek(String statisticsWeekKey, String archiveWeekKey,
                                                 List<RankingEntry> entries) {
        // The batch insert and the delete share one SQL transaction, so the archive and the clear
        // either both happen or neither does. An empty entry list archives nothing but still
        // clears the week. Each archived row gets its own Instant.now() timestamp.
        try {
            connection.setAutoCommit(false);
            // INSERT OR REPLACE overwrites an existing row at the same archive key and position,
            // so archiving a week again replaces its earlier snapshot. The positional VALUES
            // follows the weekly_archive column order.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT OR REPLACE INTO weekly_archive VALUES(?,?,?,?,?,?,?,?)")) {
                for (RankingEntry entry : entries) {
                    insert.setString(1, archiveWeekKey);
                    insert.setInt(2, entry.position());
                    insert.setString(3, entry.playerUuid().toString());
                    insert.setString(4, entry.playerName());
                    insert.setInt(5, entry.recycleCount());
                    insert.setString(6, entry.totalReward().toPlainString());
                    insert.setString(7, entry.bestReward().toPlainString());
                    insert.setLong(8, Instant.now().toEpochMilli());
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            // Clears live statistics under the statistics key, which may differ from the key the
            // archive was written under.
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM weekly_stats WHERE week_key=?")) {
                delete.setString(1, statisticsWeekKey);
                delete.executeUpdate();
            }
            connection.commit();
        } catch (SQLException exception) {
            try { connection.rollback(); } catch (SQLException ignored) {}
            throw databaseError(exception);
        } finally {
            try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    /**
     * Claims one payout slot. It returns true only when this call inserted the row. An existing
     * row for that week and position, in any status, gives false, so a payout that was already
     * started is never started twice. New rows start PENDING with zero commands executed.
     */
    public synchronized boolean beginWeeklyPayout(String weekKey, RankingEntry entry) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO weekly_payouts(week_key,position,player_uuid,player_name,status,commands_executed,failure_reason,updated_at) VALUES(?,?,?,?,'PENDING',0,'',?)")) {
            ps.setString(1, weekKey);
            ps.setInt(2, entry.position());
            ps.setString(3, entry.playerUuid().toString());
            ps.setString(4, entry.playerName());
            ps.setLong(5, Instant.now().toEpochMilli());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Records progress during a payout without changing its status; negative counts are stored as
     * 0, and an unknown slot changes nothing.
     */
    public synchronized void updateWeeklyPayoutProgress(String weekKey, int position, int commandsExecuted) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE weekly_payouts SET commands_executed=?,updated_at=? WHERE week_key=? AND position=?")) {
            ps.setInt(1, Math.max(0, commandsExecuted));
            ps.setLong(2, Instant.now().toEpochMilli());
            ps.setString(3, weekKey);
            ps.setInt(4, position);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Marks the slot COMPLETED, clears its failure reason and stores the final command count, with
     * negatives stored as 0.
     */
    public synchronized void completeWeeklyPayout(String weekKey, int position, int commandsExecuted) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE weekly_payouts SET status='COMPLETED',commands_executed=?,failure_reason='',updated_at=? WHERE week_key=? AND position=?")) {
            ps.setInt(1, Math.max(0, commandsExecuted));
            ps.setLong(2, Instant.now().toEpochMilli());
            ps.setString(3, weekKey);
            ps.setInt(4, position);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Marks the slot MANUAL_REVIEW along with the count of commands already run; a null reason is
     * stored as unknown.
     */
    public synchronized void failWeeklyPayout(String weekKey, int position, int commandsExecuted, String reason) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE weekly_payouts SET status='MANUAL_REVIEW',commands_executed=?,failure_reason=?,updated_at=? WHERE week_key=? AND position=?")) {
            ps.setInt(1, Math.max(0, commandsExecuted));
            ps.setString(2, reason == null ? "unknown" : reason);
            ps.setLong(3, Instant.now().toEpochMilli());
            ps.setString(4, weekKey);
            ps.setInt(5, position);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Single payout lookup by week and position; an empty result means beginWeeklyPayout never
     * claimed that slot.
     */
    public synchronized Optional<WeeklyPayout> weeklyPayout(String weekKey, int position) {
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT week_key,position,player_uuid,player_name,status,commands_executed,
                failure_reason,updated_at FROM weekly_payouts WHERE week_key=? AND position=?
                """)) {
            ps.setString(1, weekKey);
            ps.setInt(2, position);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(weeklyPayout(rs)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Most recently updated payouts first. A limit below 1 is raised to 1, so 0 returns at most
     * one row.
     */
    public synchronized List<WeeklyPayout> weeklyPayouts(int limit) {
        List<WeeklyPayout> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT week_key,position,player_uuid,player_name,status,commands_executed,
                failure_reason,updated_at FROM weekly_payouts ORDER BY updated_at DESC LIMIT ?
                """)) {
            ps.setInt(1, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(weeklyPayout(rs));
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
        return result;
    }

    /**
     * Counts PENDING and MANUAL_REVIEW payouts; PENDING covers slots that were begun but never
     * completed or failed.
     */
    public synchronized int weeklyPayoutsNeedingReview() {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM weekly_payouts WHERE status IN ('PENDING','MANUAL_REVIEW')");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Positional mapping shared by weeklyPayout and weeklyPayouts; both SELECT lists must keep
     * this column order.
     */
    private WeeklyPayout weeklyPayout(ResultSet rs) throws SQLException {
        return new WeeklyPayout(rs.getString(1), rs.getInt(2), UUID.fromString(rs.getString(3)),
                rs.getString(4), rs.getString(5), rs.getInt(6), rs.getString(7), Instant.ofEpochMilli(rs.getLong(8)));
    }

    /**
     * Pages through a player's transactions of every status, newest first. offset is the number of
     * rows skipped, so a limit of 10 with an offset of 20 returns the third page.
     */
    public synchronized List<HistoryEntry> history(UUID player, int limit, int offset) {
        List<HistoryEntry> result = new ArrayList<>();
        String sql = "SELECT id,player_uuid,player_name,pokemon_uuid,species_id,pokemon_name,level,shiny,iv_total,gross_value,tax_value,final_value,status,created_at FROM transactions WHERE player_uuid=? ORDER BY created_at DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, player.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new HistoryEntry(rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                            UUID.fromString(rs.getString(4)), rs.getString(5), rs.getString(6), rs.getInt(7), rs.getInt(8) == 1,
                            rs.getInt(9), new BigDecimal(rs.getString(10)), new BigDecimal(rs.getString(11)),
                            new BigDecimal(rs.getString(12)), rs.getString(13), Instant.ofEpochMilli(rs.getLong(14))));
                }
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
        return result;
    }

    /**
     * Returns the stored language, or fallback only when the player has no row.
     */
    public synchronized String language(UUID player, String fallback) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT language FROM player_preferences WHERE player_uuid=?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : fallback;
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Upsert, so each player keeps exactly one language row.
     */
    public synchronized void setLanguage(UUID player, String language) {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO player_preferences(player_uuid,language) VALUES(?,?)
                ON CONFLICT(player_uuid) DO UPDATE SET language=excluded.language
                """)) {
            ps.setString(1, player.toString());
            ps.setString(2, language);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Returns the stored value, or fallback when the key has no row.
     */
    public synchronized String meta(String key, String fallback) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT meta_value FROM meta WHERE meta_key=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : fallback;
            }
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * Upsert that replaces any existing value for the key.
     */
    public synchronized void setMeta(String key, String value) {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO meta(meta_key,meta_value) VALUES(?,?)
                ON CONFLICT(meta_key) DO UPDATE SET meta_value=excluded.meta_value
                """)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException exception) {
            throw databaseError(exception);
        }
    }

    /**
     * A value of 0 or less means the time was never set, as with the restored_at default, and maps
     * to Instant.EPOCH.
     */
    private Instant instantOrEpoch(long epochMillis) {
        return epochMillis <= 0 ? Instant.EPOCH : Instant.ofEpochMilli(epochMillis);
    }

    /**
     * Null, blank and unparsable text all map to null, so the caller sees the same null for a
     * missing balance and an unreadable one.
     */
    private BigDecimal decimalOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void ensureColumn(Statement statement, String table, String column, String definition) throws SQLException {
        boolean found = false;
        try (ResultSet rs = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Logs the failure and returns the wrapped exception instead of throwing it. Callers write
     * throw databaseError(exception), which makes each catch block visibly end in a throw.
     */
    private IllegalStateException databaseError(SQLException exception) {
        ZenreTecMod.LOGGER.error("ZenreTec database operation failed", exception);
        return new IllegalStateException("ZenreTec database operation failed", exception);
    }

    /**
     * Does nothing if initialize never opened a connection; an error while closing is logged as a
     * warning rather than thrown.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException exception) {
                ZenreTecMod.LOGGER.warn("Unable to close ZenreTec database", exception);
            }
        }
    }
}
