package eu.pb4.sgui.api.gui;

import eu.pb4.sgui.api.elements.GuiElementBuilder;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;

/**
 * Stand-in for sgui's SimpleGui: a chest menu of 27 or 54 slots shown to one player. Opening it
 * replaces the player's open menu and shows its title and every slot that is not blank filler.
 */
public class SimpleGui {
    private final class_3222 player;
    private final GuiElementBuilder[] slots;
    private class_2561 title = class_2561.method_43470("");

    public SimpleGui(class_3917 type, class_3222 player, boolean manipulatePlayerSlots) {
        this.player = player;
        // manipulatePlayerSlots is ignored; in sgui true adds the player's 36 inventory slots to
        // the size.
        this.slots = new GuiElementBuilder[type.slots()];
    }

    public void setTitle(class_2561 title) {
        this.title = title;
    }

    public void setSlot(int index, GuiElementBuilder element) {
        slots[index] = element;
    }

    public int getSize() {
        return slots.length;
    }

    public boolean open() {
        player.setOpenMenu(this);
        String name = player.method_7334().getName();
        player.method_5682().output("menu → " + name + ": " + title.getString());
        for (int i = 0; i < slots.length; i++) {
            GuiElementBuilder slot = slots[i];
            if (slot != null && !(slot.name().isBlank() && slot.lore().isEmpty())) {
                player.method_5682().output("  [" + i + "] " + slot.item() + " " + slot.name()
                        + (slot.lore().isEmpty() ? "" : " | " + String.join(" | ", slot.lore())));
            }
        }
        return true;
    }

    public void close() {
        if (player.openMenu() == this) {
            player.setOpenMenu(null);
            player.method_5682().output("menu → " + player.method_7334().getName() + ": closed");
        }
    }

    /** The player left-clicks a slot; false when the menu has no such slot. */
    public boolean click(int index) {
        if (index < 0 || index >= slots.length) {
            return false;
        }
        if (slots[index] != null && slots[index].callback() != null) {
            slots[index].callback().click(index, "MOUSE_LEFT", "PICKUP");
        }
        return true;
    }
}
