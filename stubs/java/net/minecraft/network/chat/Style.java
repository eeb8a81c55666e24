// Stand-in for Minecraft's Style: only what PvPCore and the stand-in game call.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Immutable text style: colour (null = inherited), bold and italic.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false);

    private final TextColor color;
    private final boolean bold;
    private final boolean italic;

    private Style(TextColor color, boolean bold, boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public TextColor getColor() {
        return color;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold != null && bold, italic);
    }

    /**
     * A colour code sets the colour; BOLD and ITALIC set their flag.
     */
    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) {
            return withColor(TextColor.fromRgb(format.getColor()));
        }
        return format == ChatFormatting.BOLD ? new Style(color, true, italic) : new Style(color, bold, true);
    }
}
