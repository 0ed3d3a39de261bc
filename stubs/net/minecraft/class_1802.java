package net.minecraft;

/** Stand-in for Minecraft's Items (class_1802): the constants the mod names, registered by id. */
public final class class_1802 {
    public static final class_1792 field_8162 = register("minecraft:air");
    public static final class_1792 field_8407 = register("minecraft:paper");
    public static final class_1792 field_8107 = register("minecraft:arrow");
    public static final class_1792 field_8529 = register("minecraft:book");
    public static final class_1792 field_8695 = register("minecraft:gold_ingot");
    public static final class_1792 field_8557 = register("minecraft:clock");
    public static final class_1792 field_8687 = register("minecraft:emerald");
    public static final class_1792 field_8287 = register("minecraft:experience_bottle");
    public static final class_1792 field_8674 = register("minecraft:writable_book");
    public static final class_1792 field_8839 = register("minecraft:lime_concrete");
    public static final class_1792 field_8197 = register("minecraft:red_concrete");
    public static final class_1792 field_8137 = register("minecraft:nether_star");
    public static final class_1792 field_8077 = register("minecraft:barrier");
    public static final class_1792 field_8871 = register("minecraft:gray_stained_glass_pane");

    static {
        // Items that only the default config names, as the menu's selected and protected icons.
        register("minecraft:lime_dye");
        register("minecraft:shield");
    }

    private class_1802() {
    }

    /**
     * Ids not registered here fall back to air in the item registry, whereas Minecraft registers
     * every vanilla item.
     */
    private static class_1792 register(String id) {
        class_1792 item = new class_1792(id);
        class_7923.field_41178.register(id, item);
        return item;
    }
}
