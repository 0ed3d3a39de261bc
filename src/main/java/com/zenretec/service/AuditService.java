/*
 * Appends timestamped lines to separate files under a logs folder in the config directory, one
 * file per kind of event. Each public method picks a file name and passes into one synchronized
 * writer. That writer reads the current config on every call rather than caching the audit
 * setting.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public final class AuditService {
    private final ConfigManager configs;
    private final Path logDirectory;

    public AuditService(ConfigManager configs) {
        this.configs = configs;
        this.logDirectory = configs.directory().resolve("logs");
        try {
            // A failure here is only logged, so construction does not throw on an unwritable
            // directory; each write tries to create it again.
            Files.createDirectories(logDirectory);
        } catch (IOException exception) {
            ZenreTecMod.LOGGER.warn("Unable to create ZenreTec audit directory", exception);
        }
    }

    public void transaction(String message) { write("transactions.log", message); }
    public void economy(String message) { write("economy.log", message); }
    public void admin(String message) { write("admin-actions.log", message); }
    public void error(String message) { write("errors.log", message); }

    /**
     * When debug is on, the message always reaches the main logger, and reaches debug.log only if
     * file logging is also enabled.
     */
    public void debug(String message) {
        if (!configs.config().debug) return;
        ZenreTecMod.LOGGER.info("[ZenreTec Debug] {}", message);
        write("debug.log", message);
    }

    /**
     * Synchronized so concurrent callers cannot interleave partial lines in the same file.
     */
    private synchronized void write(String file, String message) {
        if (!configs.config().audit.logToFile) return;
        String line = "[" + Instant.now() + "] " + message + System.lineSeparator();
        try {
            // Created again before each write in case the folder was removed or the constructor
            // could not make it.
            Files.createDirectories(logDirectory);
            // CREATE with APPEND starts a missing file and never truncates existing entries.
            Files.writeString(logDirectory.resolve(file), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            ZenreTecMod.LOGGER.warn("Unable to write ZenreTec audit log {}", file, exception);
        }
    }
}
