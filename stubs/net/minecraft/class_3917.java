package net.minecraft;

/** Stand-in for Minecraft's ScreenHandlerType (class_3917): the chest menu sizes. */
public final class class_3917 {
    /** GENERIC_9X6 */
    public static final class_3917 field_17327 = new class_3917(6);
    /** GENERIC_9X3 */
    public static final class_3917 field_17326 = new class_3917(3);

    private final int rows;

    private class_3917(int rows) {
        this.rows = rows;
    }

    public int slots() {
        return rows * 9;
    }
}
