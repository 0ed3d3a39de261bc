package net.minecraft;

/** Stand-in for Minecraft's Registries (class_7923); field_41178 is the item registry. */
public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = new class_7922<>("minecraft:air");

    static {
        try {
            // The item constants register themselves when their class loads.
            Class.forName("net.minecraft.class_1802");
        } catch (ClassNotFoundException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private class_7923() {
    }
}
