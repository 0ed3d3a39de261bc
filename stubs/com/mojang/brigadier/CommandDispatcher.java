package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for brigadier's CommandDispatcher. The registered builders are the command tree: a line
 * is read token by token, each token matched against the children that the source may use (a node
 * whose requirement fails is as if absent), and the last matched node's command is run.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps the builder itself as a root, whereas brigadier builds it and returns the resulting
     * literal node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Map<ArgumentBuilder<S, ?>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> current = null;
        while (reader.canRead()) {
            int separator = reader.getCursor();
            if (current != null) {
                reader.skip();
            }
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> matched = null;
            Map<ArgumentBuilder<S, ?>, CommandSyntaxException> levelErrors = new LinkedHashMap<>();
            // Stops at the first child, in registration order, that matches, whereas brigadier
            // parses every relevant child and picks the best result.
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                try {
                    if (child.parse(reader, arguments)) {
                        matched = child;
                        break;
                    }
                } catch (CommandSyntaxException exception) {
                    levelErrors.put(child, exception);
                }
                reader.setCursor(start);
            }
            if (matched == null) {
                reader.setCursor(separator);
                errors = levelErrors;
                break;
            }
            current = matched;
            children = matched.getArguments();
        }
        CommandContext<S> context = new CommandContext<>(source, arguments, current == null ? null : current.getCommand());
        return new ParseResults<>(context, reader, errors, current);
    }

    /** As a client asks on Tab: what the arguments that the source may use after the line's other words suggest for its last. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        S source = parse.getContext().getSource();
        String line = parse.getReader().getString();
        ParseResults<S> before = parse(line.substring(0, Math.max(0, line.lastIndexOf(' '))), source);
        SuggestionsBuilder builder = new SuggestionsBuilder();
        if (before.getNode() != null && !before.getReader().canRead()) {
            // Literal children are never suggested here, since only arguments carry providers,
            // whereas brigadier also offers matching literal names.
            for (ArgumentBuilder<S, ?> child : before.getNode().getArguments()) {
                if (child.getRequirement().test(source) && child.getSuggestionsProvider() != null) {
                    try {
                        child.getSuggestionsProvider().getSuggestions(before.getContext(), builder);
                    } catch (CommandSyntaxException ignored) {
                        // a provider that fails offers nothing
                    }
                }
            }
        }
        return builder.buildFuture();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            // Brigadier throws "Unknown command" or "Incorrect argument for command" here, not
            // this merged message.
            throw new CommandSyntaxException("Unknown or incomplete command", parse.getReader());
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.getReader());
        }
        return command.run(parse.getContext());
    }
}
