/*
 * Builds the server-side chest menus of a Pokémon recycling feature: a paged picker of the
 * player's Pokémon, a confirmation dialog, a history list and a weekly ranking. Each click does
 * not edit the open menu; it rebuilds a fresh one through open, passing along the requested page
 * and a shared LinkedHashSet of selected Pokémon UUIDs. Values come from ValueCalculator quotes
 * and RecycleService protection checks, and are re-quoted at each render. Confirming hands the
 * selection to RecycleService.recycle, then either closes the menu or reopens the picker with an
 * empty selection.
 */
package com.zenretec.gui;

import com.zenretec.config.ConfigManager;
import com.zenretec.config.ModConfig;
import com.zenretec.database.RecycleRepository;
import com.zenretec.integration.CobblemonBridge;
import com.zenretec.language.LanguageService;
import com.zenretec.model.DailyUsage;
import com.zenretec.model.HistoryEntry;
import com.zenretec.model.PokemonHandle;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.model.RankingEntry;
import com.zenretec.model.RecycleQuote;
import com.zenretec.model.RecycleResult;
import com.zenretec.service.RecycleEventService;
import com.zenretec.service.RecycleService;
import com.zenretec.service.ValueCalculator;

import eu.pb4.sgui.api.elements.GuiElementBuilder;
import eu.pb4.sgui.api.gui.SimpleGui;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_7923;

public final class GuiService {
    private final ConfigManager configs;
    private final LanguageService language;
    private final RecycleRepository repository;
    private final CobblemonBridge cobblemon;
    private final ValueCalculator calculator;
    private final RecycleService recycle;
    private final RecycleEventService events;

    public GuiService(ConfigManager configs, LanguageService language, RecycleRepository repository, CobblemonBridge cobblemon, ValueCalculator calculator, RecycleService recycle, RecycleEventService events) {
        this.configs = configs;
        this.language = language;
        this.repository = repository;
        this.cobblemon = cobblemon;
        this.calculator = calculator;
        this.recycle = recycle;
        this.events = events;
    }

    public void open(class_3222 player) {
        open(player, 0, new LinkedHashSet<>());
    }

    /**
     * Rebuilds the whole picker for one page. The selected set is the only state carried between
     * renders, and callbacks mutate it before reopening.
     */
    private void open(class_3222 player, int requestedPage, LinkedHashSet<UUID> selected) {
        List<PokemonHandle> pokemon = cobblemon.listPokemon(player, configs.config().menu.showPartyPokemon, configs.config().menu.showPcPokemon);
        // Page size is clamped to 9..45 so Pokémon never reach the control row at slots 45-53. A
        // config of 60 gives 45 and a config of 0 gives 9.
        int pageSize = Math.min(45, Math.max(9, configs.config().menu.pokemonPerPage));
        // Ceiling division with a floor of one page, so an empty list still renders page 0. With
        // 41 Pokémon and pageSize 20 this gives (41+19)/20 = 3 pages.
        int pages = Math.max(1, (pokemon.size() + pageSize - 1) / pageSize);
        // Out-of-range requests are clamped to the last valid page. With 3 pages, a request for
        // page 5 shows page 2, starting at index 40.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        SimpleGui gui = new SimpleGui(class_3917.field_17327, player, false);
        gui.setTitle(language.legacy(configs.config().menu.title));
        // The filler goes in first so that any slot not overwritten below shows the filler item.
        fill(gui);
        int start = page * pageSize;
        for (int slot = 0; slot < pageSize && start + slot < pokemon.size(); slot++) {
            PokemonHandle handle = pokemon.get(start + slot);
            PokemonSnapshot snapshot = handle.snapshot();
            RecycleQuote quote = calculator.quote(player, snapshot);
            boolean isSelected = selected.contains(snapshot.uuid());
            boolean isProtected = recycle.isProtected(player, snapshot.uuid());
            // isProtected only adds a lore line and picks the icon, while protectionBlocks decides
            // whether the Pokémon can be valued and selected. A protected Pokémon can therefore
            // still be selectable when protection does not block it.
            boolean protectionBlocks = recycle.protectedBlocks(player, snapshot.uuid());
            // Icon priority is protected, then selected, then shiny, then normal. A selected shiny
            // Pokémon shows the selected icon.
            ModConfig.Icon icon = isProtected ? configs.config().menu.protectedPokemonIcon : isSelected ? configs.config().menu.selectedPokemonIcon : snapshot.shiny() ? configs.config().menu.shinyPokemonIcon : configs.config().menu.normalPokemonIcon;
            GuiElementBuilder builder = iconBuilder(icon, class_1802.field_8407).setName(class_2561.method_43470((snapshot.shiny() ? "§e✨ " : "§f") + snapshot.displayName()))
                    .addLoreLine(class_2561.method_43470("§7" + snapshot.speciesId()))
                    .addLoreLine(language.text(player, "pokemon_level_iv", "level", snapshot.level(), "iv", snapshot.ivTotal()))
                    .addLoreLine(language.text(player, "pokemon_source", "source", sourceName(player, handle.source())));
            if (isProtected) builder.addLoreLine(language.text(player, "protected_pokemon"));
            // Value lines appear only for Pokémon that could actually be recycled. Otherwise a
            // protection block takes precedence over the quote's own denial reason key.
            if (quote.allowed() && !protectionBlocks) {
                if (configs.config().menu.showCalculationBreakdown) {
                    builder.addLoreLine(language.text(player, "gross_value", "value", quote.grossValue()));
                    // The tax line needs tax enabled, menu display on, and a strictly positive
                    // tax, so a zero tax is never shown.
                    if (configs.config().tax.enabled && configs.config().tax.showInMenu && quote.taxValue().signum() > 0) {
                        builder.addLoreLine(language.text(player, "tax_value", "value", quote.taxValue()));
                    }
                }
                builder.addLoreLine(language.text(player, "pokemon_value", "value", quote.finalValue()));
            } else {
                builder.addLoreLine(language.text(player, protectionBlocks ? "protected_blocked" : quote.denialReason()));
            }
            builder.addLoreLine(language.text(player, isSelected ? "selected" : "not_selected"))
                    .setCallback((index, clickType, actionType) -> {
                        // isSelected is captured at render time, so a click toggles against the
                        // state that was displayed. Deselecting always works, but adding requires
                        // the same allowed and unblocked checks used for the lore.
                        if (isSelected) selected.remove(snapshot.uuid());
                        else if (quote.allowed() && !protectionBlocks) selected.add(snapshot.uuid());
                        open(player, page, selected);
                    });
            // The glow here is in addition to any glow configured on the icon itself.
            if (isProtected || isSelected || snapshot.shiny()) builder.glow();
            gui.setSlot(slot, builder);
        }
        // Navigation buttons appear only when a neighbouring page exists. Paging keeps the same
        // selected set, so choices survive page changes.
        if (page > 0) gui.setSlot(45, button(configs.config().menu.previousPageIcon, class_1802.field_8107, language.text(player, "previous_page"), () -> open(player, page - 1, selected)));
        gui.setSlot(46, button(configs.config().menu.historyIcon, class_1802.field_8529, language.text(player, "history"), () -> openHistory(player, 0)));
        gui.setSlot(47, button(configs.config().menu.pointsIcon, class_1802.field_8695, language.text(player, "points",
                "points", repository.points(player.method_5667()),
                "points_name", configs.config().economy.pointsName,
                "points_short", configs.config().economy.pointsShortName), () -> { }));
        gui.setSlot(48, button(configs.config().menu.limitIcon, class_1802.field_8557, class_2561.method_43470(limitLine(player)), () -> { }));
        // The summary behind this button is computed during this render, from the current
        // selection.
        gui.setSlot(49, confirmButton(player, selected));
        gui.setSlot(50, button(configs.config().menu.rankingIcon, class_1802.field_8687, language.text(player, "ranking"), () -> openRanking(player)));
        gui.setSlot(51, button(configs.config().menu.eventIcon, class_1802.field_8287, class_2561.method_43470(eventLine(player)), () -> { }));
        gui.setSlot(52, button(configs.config().menu.languageIcon, class_1802.field_8674, language.text(player, "language_button", "language", language.language(player)), () -> cycleLanguage(player, page, selected)));
        if (page + 1 < pages) gui.setSlot(53, button(configs.config().menu.nextPageIcon, class_1802.field_8107, language.text(player, "next_page"), () -> open(player, page + 1, selected)));
        gui.open();
    }

    /**
     * Builds the confirm button, whose lore totals only the selected Pokémon that are still found,
     * allowed and unblocked. The count line, however, uses the raw selection size.
     */
    private GuiElementBuilder confirmButton(class_3222 player, LinkedHashSet<UUID> selected) {
        SelectionSummary summary = summary(player, selected);
        return iconBuilder(configs.config().menu.confirmIcon, class_1802.field_8839).setName(language.text(player, "confirm"))
                .addLoreLine(language.text(player, "selected_count", "count", selected.size()))
                .addLoreLine(language.text(player, "total_value", "value", summary.finalValue()))
                .setCallback((index, clickType, actionType) -> {
                    // An empty selection sends a chat message and opens no dialog.
                    if (selected.isEmpty()) {
                        player.method_43496(language.text(player, "nothing_selected"));
                        return;
                    }
                    openConfirmation(player, selected, summary, false);
                });
    }

    /**
     * Confirmation dialog with an optional two-step gate for rare Pokémon. rareConfirmed is false
     * on the first showing and true after the player has passed the warning once.
     */
    private void openConfirmation(class_3222 player, LinkedHashSet<UUID> selected, SelectionSummary summary, boolean rareConfirmed) {
        // The extra step applies only when the config requires it, the summary counted at least
        // one rare Pokémon, and the warning has not yet been acknowledged.
        boolean needsRareConfirmation = configs.config().protections.requireDoubleConfirmationForRarePokemon && summary.rareCount() > 0 && !rareConfirmed;
        SimpleGui gui = new SimpleGui(class_3917.field_17326, player, false);
        gui.setTitle(language.text(player, needsRareConfirmation ? "rare_warning_title" : "confirm_title"));
        fill(gui);
        ModConfig.Icon confirmationIcon = summary.rareCount() > 0 ? configs.config().menu.rareConfirmIcon : configs.config().menu.confirmIcon;
        // The fallback item has three tiers: warning step, rare final step, and ordinary confirm.
        // The configured icon only splits on rare versus not.
        class_1792 confirmationFallback = needsRareConfirmation ? class_1802.field_8695 : summary.rareCount() > 0 ? class_1802.field_8197 : class_1802.field_8839;
        GuiElementBuilder confirm = iconBuilder(confirmationIcon, confirmationFallback).setName(language.text(player, needsRareConfirmation ? "rare_continue" : summary.rareCount() > 0 ? "rare_confirm" : "confirm"))
                .addLoreLine(language.text(player, "confirm_pokemon_count", "count", selected.size()));
        if (configs.config().menu.showCalculationBreakdown) {
            confirm.addLoreLine(language.text(player, "gross_value", "value", summary.grossValue()));
            if (configs.config().tax.enabled && configs.config().tax.showInMenu && summary.taxValue().signum() > 0) {
                confirm.addLoreLine(language.text(player, "tax_value", "value", summary.taxValue()));
            }
        }
        confirm.addLoreLine(language.text(player, "final_value", "value", summary.finalValue()));
        if (summary.rareCount() > 0) confirm.addLoreLine(language.text(player, "rare_warning", "count", summary.rareCount()));
        // First click in warning mode reopens the dialog with a freshly computed summary and
        // rareConfirmed true. Only a click on the non-warning version actually recycles.
        confirm.setCallback((index, clickType, actionType) -> {
                    if (needsRareConfirmation) {
                        openConfirmation(player, selected, summary(player, selected), true);
                        return;
                    }
                    RecycleResult result = recycle.recycle(player, selected);
                    // The result supplies its own message key, filled with the recycled count and
                    // total reward.
                    player.method_43496(language.text(player, result.message(), "count", result.recycledCount(), "reward", result.totalReward()));
                    // The picker is reopened with a new empty set whenever the dialog is not
                    // closed, including after a failed recycle. The old selection is dropped.
                    if (result.success() && configs.config().menu.closeAfterRecycle) gui.close();
                    else open(player, 0, new LinkedHashSet<>());
                });
        gui.setSlot(11, confirm);
        // Cancel keeps the selection but returns to page 0 rather than the page the player came
        // from.
        gui.setSlot(15, button(configs.config().menu.cancelIcon, class_1802.field_8197, language.text(player, "cancel"), () -> open(player, 0, selected)));
        gui.open();
    }

    /**
     * Shows one page of 45 history entries, fetched with offset page*45. Page 2, for example,
     * reads entries 90-134.
     */
    public void openHistory(class_3222 player, int page) {
        List<HistoryEntry> entries = repository.history(player.method_5667(), 45, page * 45);
        SimpleGui gui = new SimpleGui(class_3917.field_17327, player, false);
        gui.setTitle(language.text(player, "history"));
        fill(gui);
        // Timestamps are rendered in the configured zone, as resolved by zone(), at minute
        // precision.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone());
        for (int i = 0; i < entries.size(); i++) {
            HistoryEntry entry = entries.get(i);
            gui.setSlot(i, iconBuilder(entry.shiny() ? configs.config().menu.shinyPokemonIcon : configs.config().menu.historyIcon, entry.shiny() ? class_1802.field_8137 : class_1802.field_8529).setName(class_2561.method_43470("§f" + entry.pokemonName()))
                    .addLoreLine(class_2561.method_43470("§7" + entry.speciesId()))
                    .addLoreLine(language.text(player, "pokemon_level_iv", "level", entry.level(), "iv", entry.ivTotal()))
                    .addLoreLine(language.text(player, "history_reward", "value", entry.finalValue()))
                    .addLoreLine(language.text(player, "history_status", "status", statusName(player, entry.status())))
                    .addLoreLine(class_2561.method_43470("§8" + format.format(entry.createdAt())))
                    .addLoreLine(class_2561.method_43470("§8" + entry.transactionId())));
        }
        if (page > 0) gui.setSlot(45, button(configs.config().menu.previousPageIcon, class_1802.field_8107, language.text(player, "previous"), () -> openHistory(player, page - 1)));
        gui.setSlot(49, button(configs.config().menu.backIcon, class_1802.field_8077, language.text(player, "back"), () -> open(player)));
        // There is no total count, so a full page of 45 is treated as a sign that another page may
        // exist. When the total is an exact multiple of 45, the last next page is empty.
        if (entries.size() == 45) gui.setSlot(53, button(configs.config().menu.nextPageIcon, class_1802.field_8107, language.text(player, "next"), () -> openHistory(player, page + 1)));
        gui.open();
    }

    public void openRanking(class_3222 player) {
        // The number of positions is clamped to 1..45 to fit above the back button in slot 49.
        List<RankingEntry> entries = repository.ranking(recycle.weekKey(), Math.min(45, Math.max(1, configs.config().ranking.displayedPositions)));
        SimpleGui gui = new SimpleGui(class_3917.field_17327, player, false);
        gui.setTitle(language.text(player, "ranking"));
        fill(gui);
        for (int i = 0; i < entries.size(); i++) {
            RankingEntry entry = entries.get(i);
            // The distinct fallback item goes to the first three list indices, not to
            // entry.position(), so it depends on the repository returning entries in rank order.
            gui.setSlot(i, iconBuilder(configs.config().menu.rankingIcon, i < 3 ? class_1802.field_8695 : class_1802.field_8407).setName(class_2561.method_43470("§e#" + entry.position() + " §f" + entry.playerName()))
                    .addLoreLine(language.text(player, "ranking_recycled", "count", entry.recycleCount()))
                    .addLoreLine(language.text(player, "ranking_total", "value", entry.totalReward()))
                    .addLoreLine(language.text(player, "ranking_best", "value", entry.bestReward())));
        }
        gui.setSlot(49, button(configs.config().menu.backIcon, class_1802.field_8077, language.text(player, "back"), () -> open(player)));
        gui.open();
    }

    /**
     * Re-looks up each selected UUID. Pokémon that can no longer be found, or that are now denied
     * or blocked, are skipped silently, so totals and rareCount can cover fewer Pokémon than the
     * selection holds.
     */
    private SelectionSummary summary(class_3222 player, Collection<UUID> selected) {
        BigDecimal gross = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        int rare = 0;
        // Iteration follows the LinkedHashSet insertion order. The BigDecimal sums do not depend
        // on that order.
        for (UUID uuid : selected) {
            Optional<PokemonHandle> found = cobblemon.find(player, uuid);
            if (found.isEmpty()) continue;
            PokemonSnapshot snapshot = found.get().snapshot();
            RecycleQuote quote = calculator.quote(player, snapshot);
            if (!quote.allowed() || recycle.protectedBlocks(player, snapshot.uuid())) continue;
            gross = gross.add(quote.grossValue());
            tax = tax.add(quote.taxValue());
            total = total.add(quote.finalValue());
            if (isRare(snapshot)) rare++;
        }
        return new SelectionSummary(gross, tax, total, rare);
    }

    /**
     * Any one of the five flags makes a Pokémon rare for the double-confirmation rule.
     */
    private boolean isRare(PokemonSnapshot pokemon) {
        return pokemon.shiny() || pokemon.legendary() || pokemon.mythical() || pokemon.ultraBeast() || pokemon.paradox();
    }

    /**
     * Cycles en_us, then pt_br, then es_es, then back to en_us. Any other stored language jumps to
     * en_us. The menu then reopens on the same page with the same selection.
     */
    private void cycleLanguage(class_3222 player, int page, LinkedHashSet<UUID> selected) {
        String next = switch (language.language(player)) {
            case "en_us" -> "pt_br";
            case "pt_br" -> "es_es";
            default -> "en_us";
        };
        language.setLanguage(player, next);
        open(player, page, selected);
    }

    /**
     * Maps a stored transaction status to a localized label, case-insensitively. Null, blank and
     * unrecognised statuses all show as unknown.
     */
    private String statusName(class_3222 player, String status) {
        if (status == null || status.isBlank()) return language.plain(player, "status_unknown");
        String key = switch (status.toUpperCase(Locale.ROOT)) {
            case "COMPLETED" -> "status_completed";
            case "RESTORED", "ROLLED_BACK" -> "status_restored";
            case "FAILED" -> "status_failed";
            case "FAILED_RESTORE" -> "status_failed_restore";
            case "MANUAL_REVIEW" -> "status_manual_review";
            // Intermediate steps of a recycle all collapse into a single pending label.
            case "CREATED", "POKEMON_REMOVED", "REWARD_PENDING", "REWARD_APPLIED", "RECOVERY_PENDING" -> "status_pending";
            default -> "status_unknown";
        };
        return language.plain(player, key);
    }

    /**
     * Only a case-insensitive "party" is labelled as party. Any other value, including null, is
     * shown as PC.
     */
    private String sourceName(class_3222 player, String source) {
        return language.plain(player, "party".equalsIgnoreCase(source) ? "source_party" : "source_pc");
    }

    /**
     * Formats today's usage against the player's limits as one plain string, which is later
     * wrapped as a literal text item name.
     */
    private String limitLine(class_3222 player) {
        DailyUsage usage = recycle.usage(player);
        RecycleService.Limit limit = recycle.limit(player);
        return language.plain(player, "limit", "count", usage.count(), "max_count", limit.count(), "reward", usage.reward(), "max_reward", limit.reward());
    }

    private String eventLine(class_3222 player) {
        // Shows the active event's name and multiplier, or the no-event text when the Optional is
        // empty.
        return events.active().map(event -> language.plain(player, "event_line", "event", event.displayName, "multiplier", event.multiplier)).orElse(language.plain(player, "no_active_event"));
    }

    /**
     * Any failure to parse the configured timezone, including a null value, falls back to UTC.
     */
    private ZoneId zone() {
        try { return ZoneId.of(configs.config().timezone); } catch (Exception ignored) { return ZoneId.of("UTC"); }
    }

    /**
     * Adapts a Runnable to sgui's click callback, ignoring slot index and click type.
     */
    private GuiElementBuilder button(ModConfig.Icon icon, class_1792 fallback, class_2561 name, Runnable action) {
        return iconBuilder(icon, fallback).setName(name).setCallback((index, clickType, actionType) -> action.run());
    }

    /**
     * Resolves the configured material through the item registry. The fallback is used when the
     * icon or material is missing, or when the id does not parse and method_12829 returns null.
     */
    private GuiElementBuilder iconBuilder(ModConfig.Icon icon, class_1792 fallback) {
        class_1792 item = fallback;
        if (icon != null && icon.material != null) {
            class_2960 id = class_2960.method_12829(icon.material);
            if (id != null) {
                class_1792 resolved = class_7923.field_41178.method_10223(id);
                // Unknown ids resolve to air; keep the fallback unless air was configured explicitly
                if (resolved != class_1802.field_8162 || "minecraft:air".equals(icon.material)) item = resolved;
            }
        }
        GuiElementBuilder builder = new GuiElementBuilder(item);
        if (icon != null) {
            // Custom model data is applied only for positive values, so 0 means none.
            if (icon.customModelData > 0) builder.setCustomModelData(icon.customModelData);
            if (icon.glowing) builder.glow();
        }
        return builder;
    }

    private void fill(SimpleGui gui) {
        // Overwrites every slot with the filler, using a single-space name so hovering shows no
        // visible title.
        for (int i = 0; i < gui.getSize(); i++) gui.setSlot(i, iconBuilder(configs.config().menu.fillerIcon, class_1802.field_8871).setName(class_2561.method_43470(" ")));
    }

    /**
     * Totals carried from summary into the confirmation dialog. rareCount drives the warning step
     * and the rare icons.
     */
    private record SelectionSummary(BigDecimal grossValue, BigDecimal taxValue, BigDecimal finalValue, int rareCount) { }
}
