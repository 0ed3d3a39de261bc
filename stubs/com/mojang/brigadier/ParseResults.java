package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/** Stand-in for brigadier's ParseResults: the parsed context, where parsing stopped, and the errors met there. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<ArgumentBuilder<S, ?>, CommandSyntaxException> exceptions;
    private final ArgumentBuilder<S, ?> node;

    public ParseResults(CommandContext<S> context, StringReader reader, Map<ArgumentBuilder<S, ?>, CommandSyntaxException> exceptions, ArgumentBuilder<S, ?> node) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.node = node;
    }

    /** The last node matched, or null. */
    public ArgumentBuilder<S, ?> getNode() {
        // Brigadier's ParseResults has no such getter; there the context builder holds the matched
        // nodes.
        return node;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<ArgumentBuilder<S, ?>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
