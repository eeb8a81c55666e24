// Stand-in for Mojang's Brigadier CommandNode: only what PvPCore's command tree needs.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.List;

/**
 * One node of a command tree: a literal (type null, matches its exact name) or an argument
 * (parsed by its type, stored under its name). Command is what runs when the input ends here,
 * null when it may not end here.
 */
public record CommandNode<S>(String name, ArgumentType<?> type, Command<S> command, List<CommandNode<S>> children) {
}
