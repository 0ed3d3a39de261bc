package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** Stand-in for brigadier's CommandSyntaxException: a checked error with where in the input it was met. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        super(message);
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message);
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    @Override
    public String getMessage() {
        if (input == null) {
            return super.getMessage();
        }
        // Brigadier instead shows up to ten characters before the cursor, marked <--[HERE].
        return super.getMessage() + " at position " + cursor + " of '" + input + "'";
    }
}
