// Stand-in for Mojang's Brigadier CommandSyntaxException: only what PvPCore calls.
package com.mojang.brigadier.exceptions;

/**
 * A command line that does not parse. The message tells what is wrong, the position (0-based) and
 * the input up to that position followed by {@code <--[HERE]}.
 */
public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String problem, String input, int cursor) {
        super(problem + " at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]");
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }
}
