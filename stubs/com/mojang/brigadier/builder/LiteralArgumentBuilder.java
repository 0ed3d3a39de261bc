package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/** Stand-in for brigadier's LiteralArgumentBuilder: a node matched by one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> parsed) {
        int start = reader.getCursor();
        if (!reader.getString().startsWith(literal, start)) {
            return false;
        }
        reader.setCursor(start + literal.length());
        // On a longer word the cursor stays moved, unlike brigadier, and the dispatcher's loop
        // resets it.
        return atTokenEnd(reader);
    }
}
