package net.minecraft;

/** Stand-in for Minecraft's ItemStack (class_1799): an item, or air when empty. */
public class class_1799 {
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public class_1792 getItem() {
        return item;
    }

    public boolean isEmpty() {
        // Real stacks are also empty at count zero; this stub has no count.
        return item == class_1802.field_8162;
    }
}
