// Stand-in for Minecraft's TextColor: only what PvPCore and the stand-in game call.
package net.minecraft.network.chat;

/**
 * An RGB text colour.
 */
public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public int getValue() {
        return value;
    }
}
