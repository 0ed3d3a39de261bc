/*
 * Loads, repairs and caches the mod's JSON configuration in a zenretec folder under the loader's
 * config directory. loadAll is the entry point: it makes sure the folder tree exists and writes
 * starter files only where they are missing. It then reads config.json through ConfigNormalizer
 * and writes the repaired result back, and rebuilds the species-rule and event maps from the .json
 * files under species and events. Reads go through read or the species loop, which move an
 * unparsable file aside with quarantineBroken, and writes go through write's temp-file-then-move.
 * Validation issues are set from outside and only affect operational().
 */
package com.zenretec.config;

import com.zenretec.ZenreTecMod;
import com.zenretec.model.RecycleEventDefinition;
import com.zenretec.model.SpeciesValueRule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class ConfigManager {
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path directory = FabricLoader.getInstance().getConfigDir().resolve("zenretec");
    private final Path configFile = directory.resolve("config.json");
    /**
     * Keyed by the lower-cased species id; insertion order follows the sorted file walk, and a
     * later file replaces an earlier rule with the same key.
     */
    private final Map<String, SpeciesValueRule> speciesValues = new LinkedHashMap<>();
    private final Map<String, RecycleEventDefinition> events = new LinkedHashMap<>();
    /**
     * Always replaced by a whole immutable list and never mutated, so the volatile write is enough
     * for other threads to see a complete list.
     */
    private volatile List<String> validationIssues = List.of();
    /**
     * Reassigned to a new normalized instance on each load; callers holding the old reference keep
     * seeing the old values.
     */
    private ModConfig config = new ModConfig();

    public synchronized void loadAll() {
        try {
            // Creating the subfolders first lets jsonFiles walk species and events without a
            // missing-directory error; lang and data are only created here.
            Files.createDirectories(directory);
            Files.createDirectories(directory.resolve("species"));
            Files.createDirectories(directory.resolve("events"));
            Files.createDirectories(directory.resolve("lang"));
            Files.createDirectories(directory.resolve("data"));
            // Defaults come first so that a fresh install reads its own starter config.json rather
            // than falling back to an in-memory ModConfig.
            writeDefaults();
            // A config.json that fails to parse is moved aside by read and replaced by a default
            // ModConfig, which the write below saves as the new config.json.
            config = ConfigNormalizer.normalize(read(configFile, ModConfig.class, new ModConfig()));
            // The stored version is overwritten with the current default, whatever the loaded file
            // said, so the saved file carries it.
            config.version = new ModConfig().version;
            // Writing back fills in fields the user left out or blanked, so the file on disk
            // matches what is in memory.
            write(configFile, config);
            // Each loader clears and refills its map, so a reload drops entries whose files were
            // removed or renamed away from .json.
            loadSpeciesRules();
            loadEvents();
        } catch (IOException exception) {
            // Only I/O failures from creating folders, walking them or writing files reach here; a
            // parse error in one file is handled per file and does not abort the load.
            throw new IllegalStateException("Unable to initialize ZenreTec configuration", exception);
        }
    }

    public synchronized void reload() {
        // Takes the same monitor as loadAll, so a reload cannot interleave with another load.
        loadAll();
    }

    private void writeDefaults() throws IOException {
        // Each starter file is written only when absent, so user edits are not overwritten here;
        // deleting a starter file brings it back on the next load.
        if (Files.notExists(configFile)) {
            ModConfig defaults = new ModConfig();
            // The first permission multiplier keeps ModConfig's own field values; only the second
            // is given an explicit permission and a 1.50 multiplier.
            ModConfig.PermissionMultiplier vip = new ModConfig.PermissionMultiplier();
            defaults.multipliers.permissions.add(vip);
            ModConfig.PermissionMultiplier mvp = new ModConfig.PermissionMultiplier();
            mvp.permission = "zenretec.multiplier.mvp";
            mvp.multiplier = new BigDecimal("1.50");
            defaults.multipliers.permissions.add(mvp);
            defaults.dailyLimits.permissions.add(new ModConfig.LimitPermission());
            defaults.tax.permissions.add(new ModConfig.TaxPermission());
            write(configFile, defaults);
        }
        Path species = directory.resolve("species/default-values.json");
        if (Files.notExists(species)) {
            List<SpeciesValueRule> defaults = new ArrayList<>();
            // Magikarp gets only a fixedValue and Eevee a baseValue plus multiplier, so the
            // starter file holds one rule of each shape.
            SpeciesValueRule magikarp = new SpeciesValueRule();
            magikarp.species = "cobblemon:magikarp";
            magikarp.fixedValue = new BigDecimal("25");
            defaults.add(magikarp);
            SpeciesValueRule eevee = new SpeciesValueRule();
            eevee.species = "cobblemon:eevee";
            eevee.baseValue = new BigDecimal("150");
            eevee.multiplier = new BigDecimal("1.50");
            defaults.add(eevee);
            write(species, defaults);
        }
        Path event = directory.resolve("events/double-weekend.json");
        if (Files.notExists(event)) {
            // The starter event is a default-constructed definition; loadEvents skips it if that
            // leaves its id blank.
            write(event, new RecycleEventDefinition());
        }
    }

    private void loadSpeciesRules() throws IOException {
        speciesValues.clear();
        // jsonFiles also walks subfolders and returns paths in string order, so when two files
        // name the same species the later path wins.
        for (Path path : jsonFiles(directory.resolve("species"))) {
            // A species file may hold either a single rule or an array of rules.
            try (Reader reader = Files.newBufferedReader(path)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonArray()) {
                    for (JsonElement element : root.getAsJsonArray()) {
                        // Rules are registered one at a time, so if a later element fails, the
                        // earlier elements from the same file stay registered even though the file
                        // is then quarantined.
                        registerSpecies(normalizeSpecies(gson.fromJson(element, SpeciesValueRule.class)), path);
                    }
                } else {
                    registerSpecies(normalizeSpecies(gson.fromJson(root, SpeciesValueRule.class)), path);
                }
            } catch (Exception exception) {
                // Catches any exception, not just I/O, so a type mismatch inside one file
                // quarantines only that file and loading moves on to the next.
                quarantineBroken(path, exception);
            }
        }
    }

    private SpeciesValueRule normalizeSpecies(SpeciesValueRule rule) {
        // A JSON null element deserializes to null; it is passed through so that registerSpecies
        // can log it and skip it.
        if (rule == null) {
            return null;
        }
        // Missing baseValue becomes zero and missing multiplier becomes one; fixedValue is not
        // defaulted and may stay null.
        if (rule.baseValue == null) {
            rule.baseValue = BigDecimal.ZERO;
        }
        if (rule.multiplier == null) {
            rule.multiplier = BigDecimal.ONE;
        }
        // requiredPermission is forced to a non-null empty string, and a blank denialMessage
        // becomes the key pokemon_not_allowed.
        if (rule.requiredPermission == null) {
            rule.requiredPermission = "";
        }
        if (rule.denialMessage == null || rule.denialMessage.isBlank()) {
            rule.denialMessage = "pokemon_not_allowed";
        }
        return rule;
    }

    private void registerSpecies(SpeciesValueRule rule, Path source) {
        if (rule == null || rule.species == null || rule.species.isBlank()) {
            ZenreTecMod.LOGGER.warn("Ignored invalid species rule in {}", source);
            return;
        }
        // Locale.ROOT keeps lower-casing independent of the server locale; for example
        // COBBLEMON:Eevee is stored as cobblemon:eevee, so lookups must lower-case the same way.
        String key = rule.species.toLowerCase(Locale.ROOT);
        // put returns the replaced rule, which is only logged; the newer rule is the one kept.
        SpeciesValueRule previous = speciesValues.put(key, rule);
        if (previous != null) {
            ZenreTecMod.LOGGER.info("Species rule {} was overridden by {}", key, source);
        }
    }

    private void loadEvents() throws IOException {
        events.clear();
        for (Path path : jsonFiles(directory.resolve("events"))) {
            // read yields null for an empty or unparsable file, the latter after moving it aside,
            // and both cases are skipped.
            RecycleEventDefinition event = read(path, RecycleEventDefinition.class, null);
            if (event == null) {
                continue;
            }
            // displayName falls back to the raw id here, and an event whose id is blank is then
            // dropped without any log line.
            normalizeEvent(event);
            if (event.id == null || event.id.isBlank()) {
                continue;
            }
            String key = event.id.toLowerCase(Locale.ROOT);
            // The override rule matches species: the later path in sorted order replaces the
            // earlier definition.
            RecycleEventDefinition previous = events.put(key, event);
            if (previous != null) {
                ZenreTecMod.LOGGER.info("Recycle event {} was overridden by {}", key, path);
            }
        }
    }

    private void normalizeEvent(RecycleEventDefinition event) {
        if (event.displayName == null || event.displayName.isBlank()) {
            event.displayName = event.id;
        }
        if (event.multiplier == null) {
            event.multiplier = BigDecimal.ONE;
        }
        // After loading, days and rewardCommands are never null, only possibly empty.
        if (event.days == null) {
            event.days = new ArrayList<>();
        }
        if (event.rewardCommands == null) {
            event.rewardCommands = new ArrayList<>();
        }
    }

    private List<Path> jsonFiles(Path base) throws IOException {
        // Files.walk descends into subfolders, so nested .json files load too; try-with-resources
        // closes the stream and its directory handles.
        try (Stream<Path> stream = Files.walk(base)) {
            // The suffix check ignores case, so X.JSON loads, while write's .json.tmp files and
            // quarantined .bak files never match; sorting by the full path string fixes the load
            // order and so decides which file wins a duplicate key.
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json.disabled"))
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        }
    }

    private <T> T read(Path path, Class<T> type, T fallback) {
        try (Reader reader = Files.newBufferedReader(path)) {
            // Gson returns null for an empty document, and that maps to the fallback without
            // quarantining the file.
            T value = gson.fromJson(reader, type);
            return value == null ? fallback : value;
        } catch (Exception exception) {
            // Any read or parse failure quarantines the file, so loadAll then replaces a broken
            // config.json with defaults, while loadEvents just skips a broken event.
            quarantineBroken(path, exception);
            return fallback;
        }
    }

    // Writes to a temporary sibling first, then moves it over the target.
    private void write(Path path, Object value) throws IOException {
        // Creating the parent lets write target a path whose folders do not exist yet.
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target, for example config.json.tmp, so the final move
        // stays on the same file system.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            gson.toJson(value, writer);
        }
        try {
            // An atomic move means readers see either the old file or the new one, never half of
            // one; where the file system refuses, a plain replacing move is used instead.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Renames an unreadable file to a timestamped backup so it is not loaded again.
    private void quarantineBroken(Path path, Exception exception) {
        try {
            // The backup is named like config.json.broken-<epoch millis>.bak, which no longer ends
            // in .json, so jsonFiles ignores it.
            if (Files.exists(path)) {
                String fileName = path.getFileName().toString();
                Path backup = path.resolveSibling(fileName + ".broken-" + Instant.now().toEpochMilli() + ".bak");
                Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
                ZenreTecMod.LOGGER.error("Invalid JSON configuration moved to {}", backup, exception);
                return;
            }
        } catch (IOException backupError) {
            // A failed rename is attached to the original error instead of being thrown, and the
            // file stays in place, so it is quarantined again on the next load.
            exception.addSuppressed(backupError);
        }
        ZenreTecMod.LOGGER.error("Invalid JSON configuration: {}", path, exception);
    }

    public void setValidationIssues(Collection<String> issues) {
        // null clears the issues; List.copyOf takes an immutable snapshot and throws on a null
        // element.
        validationIssues = issues == null ? List.of() : List.copyOf(issues);
    }

    public List<String> validationIssues() {
        return validationIssues;
    }

    public boolean operational() {
        // The configuration counts as usable only while no validation issues are recorded.
        return validationIssues.isEmpty();
    }

    public ModConfig config() {
        return config;
    }

    public Map<String, SpeciesValueRule> speciesValues() {
        // Read-only view over the live map, not a copy, so it reflects the next reload's clear and
        // refill.
        return Collections.unmodifiableMap(speciesValues);
    }

    public Map<String, RecycleEventDefinition> events() {
        // Also a live read-only view, so it reflects every later reload.
        return Collections.unmodifiableMap(events);
    }

    public Path directory() {
        return directory;
    }

    public Path dataDirectory() {
        // Returns the path only; loadAll is what creates this folder.
        return directory.resolve("data");
    }

    public Gson gson() {
        return gson;
    }
}
