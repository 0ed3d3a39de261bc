/*
 * Loads, stores and renders the player-facing messages in three languages: en_us, pt_br and es_es.
 * reload builds a built-in default table for each language, merges it with the JSON file under the
 * config directory, rewrites that file and caches the result in languages. language and
 * setLanguage keep each player's choice in the repository, normalised to a supported code. text
 * then looks up a key for the player with an English fallback, fills {name} placeholders from
 * name/value pairs and turns '&' colour codes into a component through legacy.
 */
package com.zenretec.language;

import com.zenretec.ZenreTecMod;
import com.zenretec.config.ConfigManager;
import com.zenretec.database.RecycleRepository;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Stateful holder of the merged translation tables; reload replaces the whole cache, and text
 * reads from it.
 */
public final class LanguageService {
    /**
     * Only these codes are accepted by language and setLanguage, and reload builds a table for
     * each of them. Adding a language needs an entry here, a defaults method and a mergeAndWrite
     * call.
     */
    private static final Set<String> SUPPORTED = Set.of("en_us", "pt_br", "es_es");
    private final ConfigManager configs;
    private final RecycleRepository repository;
    /**
     * Maps a language code to its merged, unmodifiable key-to-message table. It is empty until
     * reload has written every file, and only mergeAndWrite fills it.
     */
    private final Map<String, Map<String, String>> languages = new HashMap<>();

    /**
     * The tables are built during construction, so any later text call finds them. A file that
     * cannot be written makes the constructor throw the IllegalStateException from mergeAndWrite.
     */
    public LanguageService(ConfigManager configs, RecycleRepository repository) {
        this.configs = configs;
        this.repository = repository;
        reload();
    }

    /**
     * Clears the cache first, so a language whose file fails to write is left absent rather than
     * stale. The exception also stops the languages after it from loading. English is processed
     * first, so if a later language fails, the en_us table that text falls back on is already
     * present.
     */
    public synchronized void reload() {
        languages.clear();
        mergeAndWrite("en_us", english());
        mergeAndWrite("pt_br", portuguese());
        mergeAndWrite("es_es", spanish());
    }

    /**
     * Builds one language table: it starts from the defaults, lets entries from the existing file
     * override them, writes the result back and caches it. Keys an administrator edited keep their
     * edited text, keys new in the defaults get added to the file, and keys found only in the file
     * are kept.
     */
    private void mergeAndWrite(String language, Map<String, String> defaults) {
        // Each language lives in its own file, lang/<code>.json, under the directory that
        // ConfigManager reports, for example lang/pt_br.json.
        Path path = configs.directory().resolve("lang/" + language + ".json");
        // The anonymous TypeToken subclass keeps the generic Map<String, String> type, so Gson can
        // deserialise the JSON object into string values.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // A LinkedHashMap keeps the default key order in the rewritten file. Keys found only in
        // the file are appended after the defaults, because putAll on an existing key keeps that
        // key's position.
        Map<String, String> merged = new LinkedHashMap<>(defaults);
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                Map<String, String> existing = configs.gson().fromJson(reader, type);
                // Gson returns null for empty input, so an empty file leaves the defaults
                // untouched instead of causing a NullPointerException in putAll.
                if (existing != null) merged.putAll(existing);
            } catch (Exception exception) {
                // A file that cannot be parsed is only logged. The merged map then holds just the
                // defaults, and the write below replaces the unreadable file with them.
                ZenreTecMod.LOGGER.error("Unable to read language {}. Defaults will be used.", language, exception);
            }
        }
        try {
            // Creates the lang directory on first run, since newBufferedWriter does not create
            // parent directories.
            Files.createDirectories(path.getParent());
            // CREATE with TRUNCATE_EXISTING creates the file if it is missing or rewrites it from
            // the start, so no bytes from a longer old version are left behind.
            try (Writer writer = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                configs.gson().toJson(merged, writer);
            }
            // The table is cached only after the write succeeds, and it is wrapped unmodifiable so
            // callers cannot change the shared messages.
            languages.put(language, Collections.unmodifiableMap(merged));
        } catch (Exception exception) {
            // Write failures are not recovered here. They propagate to reload, and from there to
            // the constructor or to whoever called reload.
            throw new IllegalStateException("Unable to create or update language file " + language, exception);
        }
    }

    /**
     * Reads the stored choice from the repository, keyed by player.method_5667(), with the
     * configured defaultLanguage passed as the second argument. The result is lower-cased and must
     * be one of SUPPORTED. For example, "PT_BR" gives "pt_br", while "fr_fr" or null gives
     * "en_us".
     */
    public String language(class_3222 player) {
        String configured = repository.language(player.method_5667(), configs.config().defaultLanguage);
        String normalized = configured == null ? "" : configured.toLowerCase(Locale.ROOT);
        return SUPPORTED.contains(normalized) ? normalized : "en_us";
    }

    /**
     * Stores a normalised code so that language always reads back a supported value. The order is
     * the requested code, then the configured default, then en_us. For example, "fr_fr" with a
     * default of "ES_ES" stores "es_es", and a null request with an unsupported default stores
     * "en_us".
     */
    public void setLanguage(class_3222 player, String language) {
        String requested = language == null ? "" : language.toLowerCase(Locale.ROOT);
        // A null defaultLanguage is treated as en_us here, so toLowerCase is never called on null.
        String fallback = configs.config().defaultLanguage == null ? "en_us" : configs.config().defaultLanguage.toLowerCase(Locale.ROOT);
        String normalized = SUPPORTED.contains(requested) ? requested : (SUPPORTED.contains(fallback) ? fallback : "en_us");
        repository.setLanguage(player.method_5667(), normalized);
    }

    /**
     * Resolves a message for the player and renders it. replacements are read as alternating
     * placeholder names and values, for example text(player, "recycled", "count", 3, "reward",
     * 50).
     */
    public class_2561 text(class_3222 player, String key, Object... replacements) {
        String language = language(player);
        // Looks up the key in three steps: the player's table, then the en_us table, then the key
        // itself. A missing translation shows English, and a key unknown everywhere shows its raw
        // name, such as "missing_key". If the player's language is not cached, the en_us table is
        // used in its place.
        String value = languages.getOrDefault(language, languages.getOrDefault("en_us", Map.of()))
                .getOrDefault(key, languages.getOrDefault("en_us", Map.of()).getOrDefault(key, key));
        // Steps two at a time and stops while a name still has a value. A trailing name without a
        // value is ignored, so ("count", 3, "reward") replaces only {count}.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // Each pair replaces every occurrence of "{name}" with String.valueOf(value), so a
            // null value becomes "null". With ("count", 3), "&aRecycled {count} Pokémon" becomes
            // "&aRecycled 3 Pokémon". Pairs are applied in order, and substitution happens before
            // colour translation, so an '&' inside a value is translated as well.
            value = value.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return legacy(value);
    }

    /**
     * Gives the same resolved and substituted message as text, as a string from the component's
     * getString, for callers that need plain text instead of a component.
     */
    public String plain(class_3222 player, String key, Object... replacements) {
        return text(player, key, replacements).getString();
    }

    /**
     * Builds a component from a message that uses '&' colour codes. A null value is treated as
     * empty.
     */
    public class_2561 legacy(String value) {
        // Every '&' becomes '§', the formatting prefix that the component text uses, so
        // "&aConfirm" becomes "§aConfirm". A literal '&' cannot be kept in a message.
        String translated = (value == null ? "" : value).replace('&', '§');
        // The text goes through class_2561.method_43470, and method_27692 with
        // class_124.field_1068 is then applied to the resulting component.
        return class_2561.method_43470(translated).method_27692(class_124.field_1068);
    }

    /**
     * Supplies the English defaults. Its key set is the base that the other two languages copy, so
     * a key added here appears in every language file on the next reload. Names in braces are the
     * placeholders that text fills, and '&' codes are converted by legacy.
     */
    private Map<String, String> english() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("prefix", "&2♻ &aZenreTec &8» &f");
        map.put("menu_title", "&2♻ ZenreTec");
        map.put("selected", "&aSelected");
        map.put("not_selected", "&7Click to select");
        map.put("confirm", "&aConfirm recycling");
        map.put("cancel", "&cCancel");
        map.put("history", "&eHistory");
        map.put("ranking", "&bWeekly ranking");
        // Both {points_name} and {points} must be passed to text, or the unfilled placeholder
        // stays in the output as written.
        map.put("points", "&6{points_name}: &f{points}");
        // Needs four pairs: count, max_count, reward and max_reward.
        map.put("limit", "&eDaily: &f{count}/{max_count} &7| &f{reward}/{max_reward}");
        map.put("points_admin_updated", "&6An administrator updated your {points_name}: &f{points} {points_short}");
        map.put("daily_limit_reset_admin", "&aAn administrator reset your daily recycling limit.");
        map.put("recycled", "&aRecycled {count} Pokémon and received {reward}.");
        map.put("nothing_selected", "&cSelect at least one Pokémon.");
        map.put("pokemon_not_allowed", "&cThis Pokémon cannot be recycled.");
        map.put("daily_limit", "&cYour daily recycling limit has been reached.");
        map.put("economy_failed", "&cThe reward failed. Your Pokémon was restored.");
        map.put("transaction_failed", "&cThe transaction could not be completed.");
        map.put("configuration_invalid", "&cRecycling is disabled because the server configuration is invalid. Contact an administrator.");
        map.put("already_recycled", "&cThis Pokémon UUID already received a completed recycling reward.");
        map.put("recovery_manual_review", "&c{count} transaction(s) require administrator review. Your data was preserved.");
        map.put("recovery_completed", "&aRecovered {count} Pokémon from an interrupted recycle transaction.");
        map.put("reload_success", "&aConfiguration reloaded.");
        map.put("language_changed", "&aLanguage changed to {language}.");
        map.put("event_started", "&aEvent {event} started.");
        map.put("event_stopped", "&eManual recycling event stopped.");
        map.put("no_permission", "&cYou do not have permission.");
        map.put("cooldown", "&cWait before recycling again.");
        map.put("shiny_blocked", "&cShiny Pokémon recycling is blocked.");
        map.put("legendary_blocked", "&cLegendary Pokémon recycling is blocked.");
        map.put("mythical_blocked", "&cMythical Pokémon recycling is blocked.");
        map.put("favorite_blocked", "&cFavorite Pokémon recycling is blocked.");
        map.put("protected_pokemon", "&6Protected Pokémon");
        map.put("protected_blocked", "&cThis Pokémon is protected. Use /recycle unprotect <party position> first.");
        map.put("pokemon_protected", "&a{pokemon} in party position {position} is now protected.");
        map.put("pokemon_unprotected", "&e{pokemon} in party position {position} is no longer protected.");
        map.put("party_position_invalid", "&cInvalid party position. You currently have {max} Pokémon in the party.");
        map.put("held_item_blocked", "&cRemove the Pokémon's held item first.");
        map.put("invalid_pokemon", "&cThat Pokémon is no longer available.");
        map.put("previous_page", "&ePrevious page");
        map.put("next_page", "&eNext page");
        map.put("previous", "&ePrevious");
        map.put("next", "&eNext");
        map.put("back", "&cBack");
        map.put("language_button", "&bLanguage: {language}");
        map.put("no_active_event", "&7No active event");
        map.put("event_line", "&d{event} &f×{multiplier}");
        map.put("pokemon_level_iv", "&7Level: &f{level} &8| &7IV: &f{iv}/186");
        map.put("pokemon_source", "&7Source: &f{source}");
        // These two strings carry no '&' codes, so they can be substituted as the {source} value
        // inside pokemon_source, which supplies its own colour.
        map.put("source_party", "Party");
        map.put("source_pc", "PC");
        map.put("pokemon_value", "&aValue: &f{value}");
        map.put("selected_count", "&7Selected: &f{count}");
        map.put("total_value", "&7Total: &a{value}");
        map.put("gross_value", "&7Gross value: &f{value}");
        map.put("tax_value", "&7Tax: &c-{value}");
        map.put("final_value", "&7Final value: &a{value}");
        map.put("confirm_title", "&2Confirm recycling");
        map.put("confirm_pokemon_count", "&7Pokémon: &f{count}");
        map.put("rare_warning_title", "&4Rare Pokémon warning");
        map.put("rare_warning", "&cThe selection contains {count} rare Pokémon. This action is permanent.");
        map.put("rare_continue", "&6Continue to final confirmation");
        map.put("rare_confirm", "&4Confirm permanently");
        map.put("history_reward", "&7Reward: &a{value}");
        map.put("history_status", "&7Status: &f{status}");
        map.put("ranking_recycled", "&7Recycled: &f{count}");
        map.put("ranking_total", "&7Total value: &a{value}");
        map.put("ranking_best", "&7Best: &f{value}");
        // The status_* entries are plain words without colour codes, so they can be substituted
        // into history_status.
        map.put("status_completed", "Completed");
        map.put("status_restored", "Restored");
        map.put("status_failed", "Failed");
        map.put("status_failed_restore", "Restore failed");
        map.put("status_manual_review", "Manual review");
        map.put("status_pending", "Pending");
        map.put("status_unknown", "Unknown");
        map.put("invalid_economy_configuration", "&cThe external economy is not safely configured. Ask an administrator to validate it.");
        return map;
    }

    /**
     * Starts from a full copy of the English table and overrides most keys. Keys it does not set,
     * such as prefix, menu_title, points, points_admin_updated, daily_limit_reset_admin and
     * source_pc, keep their English text.
     */
    private Map<String, String> portuguese() {
        Map<String, String> map = new LinkedHashMap<>(english());
        map.put("selected", "&aSelecionado");
        map.put("not_selected", "&7Clique para selecionar");
        map.put("confirm", "&aConfirmar reciclagem");
        map.put("cancel", "&cCancelar");
        map.put("history", "&eHistórico");
        map.put("ranking", "&bRanking semanal");
        // Placeholder names must stay identical to the English ones, because text matches them
        // literally; only the surrounding words change.
        map.put("limit", "&eDiário: &f{count}/{max_count} &7| &f{reward}/{max_reward}");
        map.put("recycled", "&aVocê reciclou {count} Pokémon e recebeu {reward}.");
        map.put("nothing_selected", "&cSelecione pelo menos um Pokémon.");
        map.put("pokemon_not_allowed", "&cEste Pokémon não pode ser reciclado.");
        map.put("daily_limit", "&cSeu limite diário de reciclagem foi atingido.");
        map.put("economy_failed", "&cA recompensa falhou. Seu Pokémon foi restaurado.");
        map.put("transaction_failed", "&cNão foi possível concluir a transação.");
        map.put("configuration_invalid", "&cA reciclagem está desativada porque a configuração do servidor é inválida. Avise um administrador.");
        map.put("already_recycled", "&cO UUID deste Pokémon já recebeu uma recompensa de reciclagem concluída.");
        map.put("recovery_manual_review", "&c{count} transação(ões) precisam de revisão administrativa. Seus dados foram preservados.");
        map.put("recovery_completed", "&aForam recuperados {count} Pokémon de transações interrompidas.");
        map.put("reload_success", "&aConfigurações recarregadas.");
        map.put("language_changed", "&aIdioma alterado para {language}.");
        map.put("event_started", "&aEvento {event} iniciado.");
        map.put("event_stopped", "&eEvento manual de reciclagem encerrado.");
        map.put("no_permission", "&cVocê não tem permissão.");
        map.put("cooldown", "&cAguarde antes de reciclar novamente.");
        map.put("shiny_blocked", "&cA reciclagem de Pokémon shiny está bloqueada.");
        map.put("legendary_blocked", "&cA reciclagem de Pokémon lendário está bloqueada.");
        map.put("mythical_blocked", "&cA reciclagem de Pokémon mítico está bloqueada.");
        map.put("favorite_blocked", "&cA reciclagem de Pokémon favorito está bloqueada.");
        map.put("protected_pokemon", "&6Pokémon protegido");
        map.put("protected_blocked", "&cEste Pokémon está protegido. Use /recycle unprotect <posição da equipe> primeiro.");
        map.put("pokemon_protected", "&a{pokemon} na posição {position} da equipe agora está protegido.");
        map.put("pokemon_unprotected", "&e{pokemon} na posição {position} da equipe não está mais protegido.");
        map.put("party_position_invalid", "&cPosição da equipe inválida. Você possui {max} Pokémon na equipe.");
        map.put("held_item_blocked", "&cRemova o item equipado do Pokémon primeiro.");
        map.put("invalid_pokemon", "&cEsse Pokémon não está mais disponível.");
        map.put("previous_page", "&ePágina anterior");
        map.put("next_page", "&ePróxima página");
        map.put("previous", "&eAnterior");
        map.put("next", "&ePróximo");
        map.put("back", "&cVoltar");
        map.put("language_button", "&bIdioma: {language}");
        map.put("no_active_event", "&7Nenhum evento ativo");
        map.put("event_line", "&d{event} &f×{multiplier}");
        map.put("pokemon_level_iv", "&7Nível: &f{level} &8| &7IV: &f{iv}/186");
        map.put("pokemon_source", "&7Origem: &f{source}");
        map.put("source_party", "Equipe");
        map.put("pokemon_value", "&aValor: &f{value}");
        map.put("selected_count", "&7Selecionados: &f{count}");
        map.put("total_value", "&7Total: &a{value}");
        map.put("gross_value", "&7Valor bruto: &f{value}");
        map.put("tax_value", "&7Imposto: &c-{value}");
        map.put("final_value", "&7Valor final: &a{value}");
        map.put("confirm_title", "&2Confirmar reciclagem");
        map.put("confirm_pokemon_count", "&7Pokémon: &f{count}");
        map.put("rare_warning_title", "&4Aviso de Pokémon raro");
        map.put("rare_warning", "&cA seleção contém {count} Pokémon raro(s). Esta ação é permanente.");
        map.put("rare_continue", "&6Continuar para a confirmação final");
        map.put("rare_confirm", "&4Confirmar permanentemente");
        map.put("history_reward", "&7Recompensa: &a{value}");
        map.put("history_status", "&7Status: &f{status}");
        map.put("ranking_recycled", "&7Reciclados: &f{count}");
        map.put("ranking_total", "&7Valor total: &a{value}");
        map.put("ranking_best", "&7Melhor: &f{value}");
        map.put("status_completed", "Concluída");
        map.put("status_restored", "Restaurada");
        map.put("status_failed", "Falhou");
        map.put("status_failed_restore", "Falha na restauração");
        map.put("status_manual_review", "Revisão manual");
        map.put("status_pending", "Pendente");
        map.put("status_unknown", "Desconhecido");
        map.put("invalid_economy_configuration", "&cA economia externa não está configurada com segurança. Peça a um administrador para validá-la.");
        return map;
    }

    /**
     * Built like the Portuguese table, from a copy of English. Besides the keys Portuguese also
     * leaves unset, event_line and confirm_pokemon_count are not overridden here, so they keep the
     * English text.
     */
    private Map<String, String> spanish() {
        Map<String, String> map = new LinkedHashMap<>(english());
        map.put("selected", "&aSeleccionado");
        map.put("not_selected", "&7Haz clic para seleccionar");
        map.put("confirm", "&aConfirmar reciclaje");
        map.put("cancel", "&cCancelar");
        map.put("history", "&eHistorial");
        map.put("ranking", "&bClasificación semanal");
        map.put("limit", "&eDiario: &f{count}/{max_count} &7| &f{reward}/{max_reward}");
        map.put("recycled", "&aReciclaste {count} Pokémon y recibiste {reward}.");
        map.put("nothing_selected", "&cSelecciona al menos un Pokémon.");
        map.put("pokemon_not_allowed", "&cEste Pokémon no se puede reciclar.");
        map.put("daily_limit", "&cHas alcanzado tu límite diario de reciclaje.");
        map.put("economy_failed", "&cLa recompensa falló. Tu Pokémon fue restaurado.");
        map.put("transaction_failed", "&cNo se pudo completar la transacción.");
        map.put("configuration_invalid", "&cEl reciclaje está desactivado porque la configuración del servidor no es válida. Avisa a un administrador.");
        map.put("already_recycled", "&cEl UUID de este Pokémon ya recibió una recompensa de reciclaje completada.");
        map.put("recovery_manual_review", "&c{count} transacción(es) necesitan revisión administrativa. Tus datos fueron preservados.");
        map.put("recovery_completed", "&aSe recuperaron {count} Pokémon de transacciones interrumpidas.");
        map.put("reload_success", "&aConfiguración recargada.");
        map.put("language_changed", "&aIdioma cambiado a {language}.");
        map.put("event_started", "&aEvento {event} iniciado.");
        map.put("event_stopped", "&eEvento manual de reciclaje detenido.");
        map.put("no_permission", "&cNo tienes permiso.");
        map.put("cooldown", "&cEspera antes de reciclar de nuevo.");
        map.put("shiny_blocked", "&cEl reciclaje de Pokémon shiny está bloqueado.");
        map.put("legendary_blocked", "&cEl reciclaje de Pokémon legendario está bloqueado.");
        map.put("mythical_blocked", "&cEl reciclaje de Pokémon mítico está bloqueado.");
        map.put("favorite_blocked", "&cEl reciclaje de Pokémon favorito está bloqueado.");
        map.put("protected_pokemon", "&6Pokémon protegido");
        map.put("protected_blocked", "&cEste Pokémon está protegido. Usa /recycle unprotect <posición del equipo> primero.");
        map.put("pokemon_protected", "&a{pokemon} en la posición {position} del equipo ahora está protegido.");
        map.put("pokemon_unprotected", "&e{pokemon} en la posición {position} del equipo ya no está protegido.");
        map.put("party_position_invalid", "&cPosición del equipo inválida. Actualmente tienes {max} Pokémon en el equipo.");
        map.put("held_item_blocked", "&cPrimero quita el objeto equipado del Pokémon.");
        map.put("invalid_pokemon", "&cEse Pokémon ya no está disponible.");
        map.put("previous_page", "&ePágina anterior");
        map.put("next_page", "&ePágina siguiente");
        map.put("previous", "&eAnterior");
        map.put("next", "&eSiguiente");
        map.put("back", "&cVolver");
        map.put("language_button", "&bIdioma: {language}");
        map.put("no_active_event", "&7No hay evento activo");
        // The braces and the names inside them must match the English key exactly, or text leaves
        // the placeholder unfilled.
        map.put("pokemon_level_iv", "&7Nivel: &f{level} &8| &7IV: &f{iv}/186");
        map.put("pokemon_source", "&7Origen: &f{source}");
        map.put("source_party", "Equipo");
        map.put("pokemon_value", "&aValor: &f{value}");
        map.put("selected_count", "&7Seleccionados: &f{count}");
        map.put("total_value", "&7Total: &a{value}");
        map.put("gross_value", "&7Valor bruto: &f{value}");
        map.put("tax_value", "&7Impuesto: &c-{value}");
        map.put("final_value", "&7Valor final: &a{value}");
        map.put("confirm_title", "&2Confirmar reciclaje");
        map.put("rare_warning_title", "&4Aviso de Pokémon raro");
        map.put("rare_warning", "&cLa selección contiene {count} Pokémon raro(s). Esta acción es permanente.");
        map.put("rare_continue", "&6Continuar a la confirmación final");
        map.put("rare_confirm", "&4Confirmar permanentemente");
        map.put("history_reward", "&7Recompensa: &a{value}");
        map.put("history_status", "&7Estado: &f{status}");
        map.put("ranking_recycled", "&7Reciclados: &f{count}");
        map.put("ranking_total", "&7Valor total: &a{value}");
        map.put("ranking_best", "&7Mejor: &f{value}");
        map.put("status_completed", "Completada");
        map.put("status_restored", "Restaurada");
        map.put("status_failed", "Fallida");
        map.put("status_failed_restore", "Falló la restauración");
        map.put("status_manual_review", "Revisión manual");
        map.put("status_pending", "Pendiente");
        map.put("status_unknown", "Desconocido");
        map.put("invalid_economy_configuration", "&cLa economía externa no está configurada de forma segura. Pide a un administrador que la valide.");
        return map;
    }
}
