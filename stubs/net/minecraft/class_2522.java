package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Minecraft's StringNbtReader (class_2522): parses the SNBT that class_2487 writes. */
public final class class_2522 {
    private final StringReader reader;

    private class_2522(String text) {
        this.reader = new StringReader(text);
    }

    /** parse(snbt) */
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 parser = new class_2522(snbt);
        class_2487 compound = parser.compound();
        parser.skipWhitespace();
        if (parser.reader.canRead()) {
            throw new CommandSyntaxException("Unexpected trailing data", parser.reader);
        }
        return compound;
    }

    private class_2487 compound() throws CommandSyntaxException {
        expect('{');
        class_2487 compound = new class_2487();
        skipWhitespace();
        if (reader.canRead() && reader.peek() == '}') {
            reader.skip();
            return compound;
        }
        do {
            skipWhitespace();
            String key = reader.canRead() && reader.peek() == '"' ? quoted() : reader.readUnquotedString();
            if (key.isEmpty()) {
                throw new CommandSyntaxException("Expected key", reader);
            }
            expect(':');
            compound.put(key, value());
            skipWhitespace();
        } while (reader.canRead() && reader.peek() == ',' && advance());
        expect('}');
        return compound;
    }

    private Object value() throws CommandSyntaxException {
        skipWhitespace();
        if (!reader.canRead()) {
            throw new CommandSyntaxException("Expected value", reader);
        }
        // No lists or arrays are read here, unlike Minecraft's reader.
        if (reader.peek() == '{') {
            return compound();
        }
        // Only double quotes open a string; Minecraft's reader also accepts single-quoted strings.
        if (reader.peek() == '"') {
            return quoted();
        }
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        try {
            // Bare tokens must be an int or a b-suffixed byte; Minecraft also reads bare words as
            // strings, true and false, and longs, floats and doubles.
            if (token.matches("-?\\d+b")) {
                return Byte.parseByte(token.substring(0, token.length() - 1));
            }
            if (token.matches("-?\\d+")) {
                return Integer.parseInt(token);
            }
        } catch (NumberFormatException ignored) {
            // falls through to the error below
        }
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid value '" + token + "'", reader);
    }

    private String quoted() throws CommandSyntaxException {
        expect('"');
        StringBuilder text = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.peek();
            reader.skip();
            if (c == '"') {
                return text.toString();
            }
            if (c == '\\' && reader.canRead()) {
                c = reader.peek();
                reader.skip();
            }
            text.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", reader);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) {
            throw new CommandSyntaxException("Expected '" + c + "'", reader);
        }
        reader.skip();
    }

    private boolean advance() {
        reader.skip();
        return true;
    }

    private void skipWhitespace() {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
    }
}
