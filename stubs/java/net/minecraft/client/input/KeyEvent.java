// Stand-in for Minecraft's KeyEvent: only what PvPCore and the stand-in game call.
package net.minecraft.client.input;

/**
 * A key press: GLFW key code, scancode and modifier bits.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
}
