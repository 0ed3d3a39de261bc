/*
 * Wires the mod together when Fabric calls onInitialize: it loads configuration, opens the
 * repository, builds the services in dependency order and publishes them as one context. It then
 * registers commands plus tick, join, server-start and server-stop hooks that drive the scheduler,
 * recovery and shutdown. The context lives in a volatile static, and context() throws until that
 * assignment has happened. Configuration issues are gathered once during initialization but only
 * logged after the server has started.
 */
package com.zenretec;

import com.zenretec.command.RecycleCommands;
import com.zenretec.config.ConfigManager;
import com.zenretec.database.RecycleRepository;
import com.zenretec.gui.GuiService;
import com.zenretec.integration.CobblemonBridge;
import com.zenretec.integration.WebhookService;
import com.zenretec.language.LanguageService;
import com.zenretec.service.AuditService;
import com.zenretec.service.ConfigValidationService;
import com.zenretec.service.EconomyService;
import com.zenretec.service.PermissionService;
import com.zenretec.service.RecoveryService;
import com.zenretec.service.RecycleEventService;
import com.zenretec.service.RecycleService;
import com.zenretec.service.SchedulerService;
import com.zenretec.service.ValueCalculator;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZenreTecMod implements ModInitializer {
    public static final String MOD_ID = "zenretec";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Stays null until onInitialize has built every service; volatile so a reader on another
     * thread sees either null or the whole record.
     */
    private static volatile ZenreTecContext context;

    public static ZenreTecContext context() {
        // Read once into a local so the null check and the return act on the same value even if
        // the field changes in between.
        ZenreTecContext value = context;
        if (value == null) {
            throw new IllegalStateException("ZenreTec has not finished initialization.");
        }
        return value;
    }

    @Override
    public void onInitialize() {
        ConfigManager configManager = new ConfigManager();
        // Loaded before any service is built, since every service below receives this manager and
        // may read it in its constructor.
        configManager.loadAll();
        RecycleRepository repository = new RecycleRepository(configManager.dataDirectory());
        // Initialized before it is handed to LanguageService and the later services that use it.
        repository.initialize();
        LanguageService language = new LanguageService(configManager, repository);
        CobblemonBridge cobblemon = new CobblemonBridge();
        PermissionService permissions = new PermissionService(configManager);
        RecycleEventService events = new RecycleEventService(configManager);
        ValueCalculator calculator = new ValueCalculator(configManager, permissions, events);
        AuditService audit = new AuditService(configManager);
        EconomyService economy = new EconomyService(configManager, repository, audit);
        WebhookService webhook = new WebhookService(configManager);
        // Each constructor receives only services created above it, e.g. RecycleService needs
        // economy, webhook and audit, so this order cannot be reshuffled freely.
        RecycleService recycle = new RecycleService(
                configManager, repository, language, cobblemon, calculator, economy, webhook, audit
        );
        RecoveryService recovery = new RecoveryService(
                configManager, repository, cobblemon, economy, language, audit
        );
        ConfigValidationService validation = new ConfigValidationService(configManager);
        GuiService gui = new GuiService(
                configManager, language, repository, cobblemon, calculator, recycle, events
        );
        SchedulerService scheduler = new SchedulerService(configManager, repository, events, webhook);

        // Assigned before commands are registered, so command handlers that call context() when
        // they run later find it set.
        context = new ZenreTecContext(
                configManager, repository, language, cobblemon, permissions, events, calculator,
                audit, economy, recycle, recovery, validation, gui, webhook, scheduler
        );
        // The returned list is kept for the SERVER_STARTED callback; when it is empty, no warning
        // lines are logged there.
        List<String> startupIssues = validation.validateAndStore();
        RecycleCommands.register();

        // Runs scheduler.tick at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(scheduler::tick);
        // Each player join triggers recovery for the value the join handler yields.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                recovery.recoverPlayer(handler.method_32311())
        );
        // Recovery runs before the scheduler starts, then any stored config issues are logged,
        // e.g. two issues give a header line plus two " - " lines.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            recovery.onServerStarted(server);
            scheduler.onServerStarted(server);
            if (!startupIssues.isEmpty()) {
                LOGGER.warn("ZenreTec configuration has {} issue(s):", startupIssues.size());
                startupIssues.forEach(issue -> LOGGER.warn(" - {}", issue));
            }
            LOGGER.info("ZenreTec Ultimate {} started.", configManager.config().version);
        });
        // Releases the repository and webhook resources while the server shuts down.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            repository.close();
            webhook.close();
        });

        // Reports how many species value rules the loaded configuration holds.
        LOGGER.info("ZenreTec Ultimate initialized with {} species value rule(s).",
                configManager.speciesValues().size());
    }
}
