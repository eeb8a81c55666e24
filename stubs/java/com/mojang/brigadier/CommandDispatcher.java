// Stand-in for Mojang's Brigadier CommandDispatcher: only what PvPCore calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the registered command trees and runs a command line against them. Words are split on
 * single spaces; at each node literals are tried before arguments, and the first child that leads
 * to a full parse wins. When nothing parses, the failure that got furthest is thrown.
 */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, new ArrayList<>());

    /** Adds a top-level command and returns its built node. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.children().add(node);
        return node;
    }

    /** Parses the line (no leading slash), runs the matched command and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = new Parse<>(new StringReader(input));
        Command<S> command = parse.walk(root);
        if (command == null) {
            throw parse.failure;
        }
        return command.run(new CommandContext<>(source, parse.arguments));
    }

    private static final class Parse<S> {
        private final StringReader reader;
        private final Map<String, Object> arguments = new HashMap<>();
        private CommandSyntaxException failure;

        private Parse(StringReader reader) {
            this.reader = reader;
        }

        /** Matches the rest of the line below node; null (failure set) when nothing fits. */
        private Command<S> walk(CommandNode<S> node) {
            int start = reader.getCursor();
            List<CommandNode<S>> children = node.children().stream()
                    .sorted(Comparator.comparing((CommandNode<S> child) -> child.type() != null))
                    .toList();
            for (CommandNode<S> child : children) {
                reader.setCursor(start);
                try {
                    if (child.type() != null) {
                        arguments.put(child.name(), child.type().parse(reader));
                    } else if (!reader.readWord().equals(child.name())) {
                        continue;
                    }
                } catch (CommandSyntaxException e) {
                    fail(e);
                    continue;
                }
                Command<S> found = null;
                if (!reader.canRead()) {
                    found = child.command();
                } else if (reader.getString().charAt(reader.getCursor()) == ' ') {
                    reader.setCursor(reader.getCursor() + 1);
                    found = reader.canRead() ? walk(child) : null;
                }
                if (found != null) {
                    return found;
                }
                fail(unknown());
                if (child.type() != null) {
                    arguments.remove(child.name());
                }
            }
            reader.setCursor(start);
            fail(unknown());
            return null;
        }

        private CommandSyntaxException unknown() {
            return new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }

        /** Keeps the failure that got furthest; on a tie the first one stays. */
        private void fail(CommandSyntaxException e) {
            if (failure == null || e.getCursor() > failure.getCursor()) {
                failure = e;
            }
        }
    }
}
