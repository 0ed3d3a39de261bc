package net.minecraft;

/** Stand-in for Minecraft's Text (class_2561): one line of chat text. */
public class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** literal(text) */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** formatted(formatting): the base colour is not kept by the stand-in. */
    public class_2561 method_27692(class_124 formatting) {
        return this;
    }

    public String getString() {
        return text;
    }
}
