/*
 * Chooses the recycle event currently in effect from the configured event definitions. A manually
 * started event, held in a volatile field so that reads from other threads see the latest value,
 * takes precedence while it stays enabled in config. Otherwise, the enabled events matching the
 * current weekday and hour in the configured timezone compete, and the one with the largest
 * multiplier wins, with a null multiplier counting as one.
 */
package com.zenretec.service;

import com.zenretec.config.ConfigManager;
import com.zenretec.model.RecycleEventDefinition;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

public final class RecycleEventService {
    private final ConfigManager configs;
    private volatile String manualEventId;

    public RecycleEventService(ConfigManager configs) {
        this.configs = configs;
    }

    /**
     * If the manual id is missing or disabled, the schedule is used, but manualEventId is not
     * cleared.
     */
    public Optional<RecycleEventDefinition> active() {
        if (manualEventId != null) {
            RecycleEventDefinition manual = configs.events().get(manualEventId);
            if (manual != null && manual.enabled) {
                return Optional.of(manual);
            }
        }
        ZonedDateTime now = ZonedDateTime.now(zone());
        // Null or empty days means every day. Both hour bounds are inclusive.
        return configs.events().values().stream()
                .filter(event -> event.enabled)
                .filter(event -> event.days == null || event.days.isEmpty() || event.days.contains(now.getDayOfWeek()))
                .filter(event -> within(now.getHour(), event.startHour, event.endHour))
                .max(Comparator.comparing(event -> event.multiplier == null ? BigDecimal.ONE : event.multiplier));
    }

    // Supports windows that wrap past midnight when start is after end.
    private boolean within(int hour, int start, int end) {
        // For example, start 22 and end 2 match hours 23 and 1 but not 12. When start equals end,
        // only that single hour matches.
        if (start <= end) {
            return hour >= start && hour <= end;
        }
        return hour >= start || hour <= end;
    }

    /**
     * The id is lowercased, so lookups only find lowercase config keys. On failure, the current
     * manual event is left unchanged.
     */
    public boolean start(String id) {
        String normalized = id.toLowerCase(Locale.ROOT);
        RecycleEventDefinition event = configs.events().get(normalized);
        if (event != null && event.enabled) {
            manualEventId = normalized;
            return true;
        }
        return false;
    }

    public void stop() {
        manualEventId = null;
    }

    public String manualEventId() {
        return manualEventId;
    }

    /**
     * A null or invalid timezone string makes ZoneId.of throw, which falls back to UTC.
     */
    public ZoneId zone() {
        try {
            return ZoneId.of(configs.config().timezone);
        } catch (Exception ignored) {
            return ZoneId.of("UTC");
        }
    }
}
