/*
 * Groups the fifteen services built at startup into one immutable record, so any code holding it
 * can reach each service through a single reference obtained from ZenreTecMod.context().
 */
package com.zenretec;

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

/**
 * The record only holds references and has no methods of its own; it neither creates nor closes
 * any service, so their setup and shutdown stay with the initializer that fills it.
 */
public record ZenreTecContext(
        ConfigManager configManager,
        RecycleRepository repository,
        LanguageService language,
        CobblemonBridge cobblemon,
        PermissionService permissions,
        RecycleEventService events,
        ValueCalculator calculator,
        AuditService audit,
        EconomyService economy,
        RecycleService recycle,
        RecoveryService recovery,
        ConfigValidationService validation,
        GuiService gui,
        WebhookService webhook,
        SchedulerService scheduler
) {
}
