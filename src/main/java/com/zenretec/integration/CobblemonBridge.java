/*
 * Reads and changes a player's Cobblemon party and PC through reflection, with members looked up
 * by name via ReflectionUtil. listPokemon walks the chosen stores and wraps each Pokémon in a
 * PokemonHandle that holds its store, the live object, a PokemonSnapshot of its stats and a source
 * label; find, remove and restore work on those handles. serialize and deserialize convert a
 * Pokémon to and from NBT text using the server's registry access. restoreSerialized rebuilds one
 * from that text and tries the preferred store, then the PC, then the party. The Cobblemon
 * singleton is cached after its first lookup.
 */
package com.zenretec.integration;

import com.zenretec.ZenreTecMod;
import com.zenretec.model.PokemonHandle;
import com.zenretec.model.PokemonSnapshot;
import com.zenretec.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CobblemonBridge {
    /**
     * Holds Cobblemon.INSTANCE once found; volatile so a value written by one thread is seen by
     * others, and a race only means two threads both look it up and store what they read.
     */
    private volatile Object cobblemonInstance;

    /**
     * Returns an empty list, not null, when storage can't be reached; party entries always come
     * before PC entries.
     */
    public List<PokemonHandle> listPokemon(class_3222 player, boolean includeParty, boolean includePc) {
        List<PokemonHandle> result = new ArrayList<>();
        Object storage = storage();
        if (storage == null) {
            return result;
        }
        if (includeParty) {
            addStore(result, store(storage, player, "party"), "party");
        }
        if (includePc) {
            addStore(result, store(storage, player, "pc"), "pc");
        }
        return result;
    }

    /**
     * Rebuilds snapshots for every party and PC Pokémon on each call and returns the first whose
     * UUID equals uuid; snapshot UUIDs are never null, so a null uuid simply finds nothing.
     */
    public Optional<PokemonHandle> find(class_3222 player, UUID uuid) {
        return listPokemon(player, true, true).stream()
                .filter(handle -> handle.snapshot().uuid().equals(uuid))
                .findFirst();
    }

    /**
     * Acts on the exact store object recorded in the handle, so the handle must come from
     * listPokemon or find.
     */
    public boolean remove(PokemonHandle handle) {
        return ReflectionUtil.callBoolean(handle.store(), handle.pokemon(), "remove");
    }

    /**
     * Undoes remove by adding the same live object back into its recorded store.
     */
    public boolean restore(PokemonHandle handle) {
        return ReflectionUtil.callBoolean(handle.store(), handle.pokemon(), "add");
    }

    /**
     * Needs a running server because saveToNBT takes its registry access; throws rather than
     * returning null when the method is missing or the tag comes back empty.
     */
    public String serialize(class_3222 player, Object pokemon) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            throw new IllegalStateException("Server registry access is unavailable");
        }

        class_2487 target = new class_2487();
        ReflectionUtil.InvocationResult save = ReflectionUtil.invokeArgs(
                pokemon,
                new Object[]{server.method_30611(), target},
                "saveToNBT");
        if (!save.invoked()) {
            throw new IllegalStateException("Cobblemon saveToNBT(RegistryAccess, CompoundTag) was not found");
        }

        // Uses the tag saveToNBT returns when it returns one, otherwise the tag that was passed
        // in.
        class_2487 result = save.value() instanceof class_2487 tag ? tag : target;
        if (result.method_33133()) {
            throw new IllegalStateException("Cobblemon returned empty Pokémon NBT data");
        }
        return result.toString();
    }

    /**
     * Blank or null text is rejected before the server is checked; a blank Pokémon is then built
     * with the no-argument constructor and the parsed tag is loaded into it.
     */
    public Object deserialize(class_3222 player, String serialized) {
        if (serialized == null || serialized.isBlank()) {
            throw new IllegalArgumentException("The stored Pokémon data is empty");
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            throw new IllegalStateException("Server registry access is unavailable");
        }

        try {
            class_2487 tag = class_2522.method_10718(serialized);
            Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
            Constructor<?> defaultConstructor = pokemonClass.getDeclaredConstructor();
            // Allows the constructor to run even when it is not public.
            defaultConstructor.setAccessible(true);
            Object pokemon = defaultConstructor.newInstance();

            ReflectionUtil.InvocationResult load = ReflectionUtil.invokeArgs(
                    pokemon,
                    new Object[]{server.method_30611(), tag},
                    "loadFromNBT");
            if (!load.invoked()) {
                throw new IllegalStateException("Cobblemon loadFromNBT(RegistryAccess, CompoundTag) was not found");
            }
            // Prefers loadFromNBT's return value when it is a Pokémon, otherwise keeps the
            // instance it was called on.
            return pokemonClass.isInstance(load.value()) ? load.value() : pokemon;
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to recreate the stored Cobblemon Pokémon", exception);
        }
    }

    /**
     * deserialize runs first, so bad data throws even when storage is unreachable; only missing
     * storage gives false. Example: source "PARTY" lowercases to "party", tries the party, then
     * the PC, and skips the last step because party was the preferred store; a null source starts
     * with the PC.
     */
    public boolean restoreSerialized(class_3222 player, String source, String serialized) {
        Object recreated = deserialize(player, serialized);
        Object storage = storage();
        if (storage == null) {
            return false;
        }

        String preferredSource = source == null ? "pc" : source.toLowerCase(Locale.ROOT);
        Object preferredStore = store(storage, player, preferredSource);
        if (preferredStore != null && ReflectionUtil.callBoolean(preferredStore, recreated, "add")) {
            return true;
        }

        Object pc = store(storage, player, "pc");
        // The identity check skips a second attempt on the store that just refused, as long as
        // getPC returns the same object each time.
        if (pc != null && pc != preferredStore && ReflectionUtil.callBoolean(pc, recreated, "add")) {
            return true;
        }

        Object party = store(storage, player, "party");
        return party != null && party != preferredStore && ReflectionUtil.callBoolean(party, recreated, "add");
    }

    /**
     * Any source other than "party", ignoring case, including "pc" or an unknown label, resolves
     * to the PC.
     */
    private Object store(Object storage, class_3222 player, String source) {
        return "party".equalsIgnoreCase(source)
                ? ReflectionUtil.call(storage, player, "getParty")
                : ReflectionUtil.call(storage, player, "getPC");
    }

    private void addStore(List<PokemonHandle> result, Object store, String source) {
        // A null or non-Iterable store adds nothing; a Pokémon whose snapshot throws is logged and
        // skipped, so the list can be shorter than the store.
        if (!(store instanceof Iterable<?> iterable)) {
            return;
        }
        for (Object pokemon : iterable) {
            try {
                PokemonSnapshot snapshot = snapshot(pokemon);
                result.add(new PokemonHandle(store, pokemon, snapshot, source));
            } catch (Exception exception) {
                ZenreTecMod.LOGGER.warn("Unable to read a Pokémon from {}", source, exception);
            }
        }
    }

    /**
     * Each field tries its accessor names in order and falls back to a default when none answers;
     * only a missing UUID makes the whole snapshot fail.
     */
    public PokemonSnapshot snapshot(Object pokemon) {
        Object uuidObject = ReflectionUtil.call(pokemon, "getUuid", "getUUID");
        if (!(uuidObject instanceof UUID uuid)) {
            throw new IllegalStateException("Cobblemon Pokémon UUID accessor was not found");
        }

        Object species = ReflectionUtil.call(pokemon, "getSpecies");
        String speciesId = resourceId(species);
        // getDisplayName(false) is tried first, then getName; if both give null the name falls
        // back to the prettified species id below.
        Object displayName = ReflectionUtil.callArgs(pokemon, new Object[]{false}, "getDisplayName");
        if (displayName == null) {
            displayName = ReflectionUtil.call(pokemon, "getName");
        }

        int level = ReflectionUtil.integer(ReflectionUtil.call(pokemon, "getLevel"), 1);
        boolean shiny = ReflectionUtil.bool(ReflectionUtil.call(pokemon, "getShiny", "isShiny"), false);

        // Species and form labels are merged, so a label present only on the form still counts for
        // the checks below.
        Set<String> speciesLabels = new HashSet<>(ReflectionUtil.stringSet(
                ReflectionUtil.call(species, "getLabels", "getTags")));
        Object form = ReflectionUtil.call(pokemon, "getForm");
        speciesLabels.addAll(ReflectionUtil.stringSet(ReflectionUtil.call(form, "getLabels", "getTags")));

        // A direct isLegendary, isMythical or isUltraBeast result wins; the label match is only
        // the default when the call yields no usable value, and paradox comes from labels alone.
        boolean legendary = ReflectionUtil.bool(ReflectionUtil.call(pokemon, "isLegendary"),
                contains(speciesLabels, "legendary"));
        boolean mythical = ReflectionUtil.bool(ReflectionUtil.call(pokemon, "isMythical"),
                contains(speciesLabels, "mythical"));
        boolean ultraBeast = ReflectionUtil.bool(ReflectionUtil.call(pokemon, "isUltraBeast"),
                contains(speciesLabels, "ultra_beast") || contains(speciesLabels, "ultrabeast"));
        boolean paradox = contains(speciesLabels, "paradox");
        boolean favorite = ReflectionUtil.bool(ReflectionUtil.call(
                pokemon,
                "getFavourite", "getFavorite", "isFavourite", "isFavorite"), false);

        Object heldItem = ReflectionUtil.call(
                pokemon,
                "heldItem", "getHeldItem", "heldItemNoCopy", "getHeldItemNoCopy");
        // With no held-item accessor the default true counts as empty, so the snapshot reports no
        // held item.
        boolean heldItemEmpty = ReflectionUtil.bool(ReflectionUtil.call(heldItem, "isEmpty"), true);

        // Negative sums clamp to 0; IVs summing to 93 give 93 / 186 * 100 = 50.0, and any sum
        // above 186 is capped at 100.
        int totalIvs = Math.max(0, ReflectionUtil.sumNumericValues(
                ReflectionUtil.call(pokemon, "getIvs", "getIVs")));
        // 186 = six stats at a maximum IV of 31
        double ivPercentage = Math.min(100.0, totalIvs / 186.0 * 100.0);

        // named() prefers getName, getDisplayName or getPath on the object, otherwise uses the
        // object's own string form.
        String formName = named(form, "standard");
        String nature = named(ReflectionUtil.call(pokemon, "getNature"), "unknown");
        String ability = named(ReflectionUtil.call(pokemon, "getAbility"), "unknown");
        String pokeBall = named(ReflectionUtil.call(pokemon, "getCaughtBall", "getBall"), "unknown");
        double scale = ReflectionUtil.decimal(ReflectionUtil.call(
                pokemon,
                "getScaleModifier", "getScale"), 1.0);

        return new PokemonSnapshot(
                uuid,
                speciesId,
                ReflectionUtil.string(displayName, prettify(speciesId)),
                level,
                shiny,
                legendary,
                mythical,
                ultraBeast,
                paradox,
                favorite,
                !heldItemEmpty,
                totalIvs,
                ivPercentage,
                formName,
                nature,
                ability,
                pokeBall,
                scale);
    }

    /**
     * Only the INSTANCE lookup is cached; getStorage runs on every call. Reflective failures are
     * logged and return null, which every caller treats as storage being unavailable.
     */
    private Object storage() {
        try {
            Object instance = cobblemonInstance;
            if (instance == null) {
                Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
                Field field = cobblemonClass.getField("INSTANCE");
                instance = field.get(null);
                cobblemonInstance = instance;
            }
            return ReflectionUtil.call(instance, "getStorage");
        } catch (ReflectiveOperationException exception) {
            ZenreTecMod.LOGGER.error("Cobblemon storage API was not found. Is Cobblemon 1.7.3 installed?", exception);
            return null;
        }
    }

    /**
     * Lowercases the identifier and adds the cobblemon namespace when none is present, so
     * "Pikachu" becomes "cobblemon:pikachu" and a null result becomes "cobblemon:unknown".
     */
    private String resourceId(Object species) {
        Object value = ReflectionUtil.call(species,
                "getResourceIdentifier", "getIdentifier", "getResourceLocation");
        String id = value == null ? "cobblemon:unknown" : value.toString().toLowerCase(Locale.ROOT);
        return id.contains(":") ? id : "cobblemon:" + id;
    }

    private String named(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        Object name = ReflectionUtil.call(value, "getName", "getDisplayName", "getPath");
        return ReflectionUtil.string(name == null ? value : name, fallback);
    }

    /**
     * Case-sensitive substring match against each label.
     */
    private boolean contains(Set<String> labels, String value) {
        return labels.stream().anyMatch(label -> label.contains(value));
    }

    /**
     * Strips any namespace, turns underscores into spaces and capitalises the first letter:
     * "cobblemon:mr_mime" gives "Mr mime", while "cobblemon:" leaves a blank string and gives
     * "Unknown Pokémon".
     */
    private String prettify(String id) {
        String value = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        if (value.isBlank()) {
            return "Unknown Pokémon";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
