// Stand-in for Minecraft's Font: only what PvPCore calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Text metrics, approximated as a fixed 6 pixels a character.
 */
public final class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }
}
