package com.cobblemon.mod.common.pokemon;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

/** Stand-in for Cobblemon's Pokemon: the values the mod reads, saved to and loaded from NBT. */
public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species = new Species(class_2960.method_12829("cobblemon:bulbasaur"), Set.of());
    private int level = 1;
    private boolean shiny;
    private boolean favourite;
    private class_1799 heldItem = new class_1799(class_1802.field_8162);
    private final IVs ivs = new IVs();

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    /** The species name with its first letter upper-cased, e.g. "Magikarp". */
    public class_2561 getDisplayName(boolean withGender) {
        // Ignores withGender and has no nickname: the name is the species ID path with underscores
        // as spaces and a capital first letter, whereas Cobblemon uses its translated species
        // name.
        String path = species.getResourceIdentifier().getPath().replace('_', ' ');
        return class_2561.method_43470(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public boolean isLegendary() {
        return species.getLabels().contains("legendary");
    }

    public boolean isMythical() {
        return species.getLabels().contains("mythical");
    }

    public boolean isUltraBeast() {
        return species.getLabels().contains("ultra_beast");
    }

    public boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public class_1799 heldItem() {
        return heldItem;
    }

    public void setHeldItem(class_1799 heldItem) {
        this.heldItem = heldItem;
    }

    public IVs getIvs() {
        return ivs;
    }

    /**
     * registryAccess is ignored, and only these few fields are written and read back, far less
     * than Cobblemon saves for a Pokémon.
     */
    public class_2487 saveToNBT(class_5455 registryAccess, class_2487 tag) {
        tag.put("UUID", uuid.toString());
        tag.put("Species", species.getResourceIdentifier().toString());
        tag.put("Labels", String.join(",", species.getLabels()));
        tag.put("Level", level);
        tag.putBoolean("Shiny", shiny);
        tag.putBoolean("Favourite", favourite);
        tag.put("HeldItem", heldItem.getItem().toString());
        class_2487 ivTag = new class_2487();
        for (String stat : IVs.STATS) {
            ivTag.put(stat, ivs.get(stat));
        }
        tag.put("IVs", ivTag);
        return tag;
    }

    public Pokemon loadFromNBT(class_5455 registryAccess, class_2487 tag) {
        uuid = UUID.fromString(tag.getString("UUID"));
        Set<String> labels = Arrays.stream(tag.getString("Labels").split(",")).filter(label -> !label.isBlank()).collect(Collectors.toSet());
        species = new Species(class_2960.method_12829(tag.getString("Species")), labels);
        level = tag.getInt("Level");
        shiny = tag.getBoolean("Shiny");
        favourite = tag.getBoolean("Favourite");
        heldItem = new class_1799(class_7923.field_41178.method_10223(class_2960.method_12829(tag.getString("HeldItem"))));
        class_2487 ivTag = tag.getCompound("IVs");
        for (String stat : IVs.STATS) {
            ivs.set(stat, ivTag.getInt(stat));
        }
        return this;
    }
}
