// Stand-in for Minecraft's CharacterEvent: only what PvPCore and the stand-in game call.
package net.minecraft.client.input;

/**
 * One typed character (a Unicode code point) and the modifier bits.
 */
public record CharacterEvent(int codepoint, int modifiers) {
}
