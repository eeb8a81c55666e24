// Stand-in for Minecraft's InputConstants: only what PvPCore calls.
package com.mojang.blaze3d.platform;

/**
 * Key codes are GLFW's.
 */
public final class InputConstants {
    public static final int KEY_I = 73;
    public static final int KEY_O = 79;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
