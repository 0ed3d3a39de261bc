package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** Stand-in for brigadier's CommandContext: the source and the parsed arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // Brigadier also throws IllegalArgumentException, with separate messages for missing and
        // mistyped arguments.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName() + " on this command");
        }
        return type.cast(value);
    }
}
