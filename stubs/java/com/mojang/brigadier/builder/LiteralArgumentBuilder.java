// Stand-in for Mojang's Brigadier LiteralArgumentBuilder: only what PvPCore calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

/** Builds a node that matches one exact word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    public CommandNode<S> build() {
        return new CommandNode<>(literal, null, command, List.copyOf(children));
    }
}
