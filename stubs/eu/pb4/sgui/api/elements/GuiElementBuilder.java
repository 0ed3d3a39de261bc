package eu.pb4.sgui.api.elements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_2561;

/** Stand-in for sgui's GuiElementBuilder: one menu slot's item, name, lore and click callback; glow and model data are not kept. */
public class GuiElementBuilder {
    private final class_1792 item;
    private final List<class_2561> lore = new ArrayList<>();
    private class_2561 name;
    private ClickCallback callback;

    public GuiElementBuilder(class_1792 item) {
        this.item = item;
    }

    public GuiElementBuilder setName(class_2561 name) {
        this.name = name;
        return this;
    }

    public GuiElementBuilder addLoreLine(class_2561 line) {
        lore.add(line);
        return this;
    }

    public GuiElementBuilder setCallback(ClickCallback callback) {
        this.callback = callback;
        return this;
    }

    public GuiElementBuilder glow() {
        return this;
    }

    public GuiElementBuilder setCustomModelData(int value) {
        return this;
    }

    public class_1792 item() {
        return item;
    }

    public String name() {
        return name == null ? "" : name.getString();
    }

    public List<String> lore() {
        return lore.stream().map(class_2561::getString).toList();
    }

    public ClickCallback callback() {
        return callback;
    }

    /** Run when the player clicks the slot: its index, the click type and the slot action. */
    @FunctionalInterface
    public interface ClickCallback {
        void click(int index, String clickType, String actionType);
    }
}
