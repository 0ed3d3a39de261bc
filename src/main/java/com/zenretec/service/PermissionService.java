/*
 * Decides whether a player holds a permission node: operators at the configured level pass first,
 * and everyone else is checked through the permissions API with a default of false.
 */
package com.zenretec.service;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_3222;

public final class PermissionService {
    private final ConfigManager configs;
    /**
     * Set on the first provider failure, so the warning is logged once per service.
     */
    private boolean providerFailureLogged;

    public PermissionService(ConfigManager configs) {
        this.configs = configs;
    }

    public boolean has(class_3222 player, String permission) {
        if (permission == null || permission.isBlank()) {
            // A missing or blank node means no restriction.
            return true;
        }
        // Clamped to the range 1–4, so a configured 0 checks level 1 and 7 checks level 4.
        int fallbackLevel = Math.max(1, Math.min(4, configs.config().permissions.adminPermissionLevel));
        if (configs.config().permissions.operatorBypass && player.method_5687(fallbackLevel)) {
            return true;
        }
        try {
            return Permissions.check(player, permission, false);
        } catch (LinkageError | RuntimeException exception) {
            if (!providerFailureLogged) {
                providerFailureLogged = true;
                ZenreTecMod.LOGGER.warn("Permission provider check failed. Regular players will use the base feature set until a compatible provider such as LuckPerms is available.", exception);
            }
            return false;
        }
    }

    public ConfigManager configs() {
        return configs;
    }
}
