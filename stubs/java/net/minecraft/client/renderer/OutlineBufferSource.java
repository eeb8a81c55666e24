// Stand-in for Minecraft's OutlineBufferSource: a target for PvPCore's glow mixin.
package net.minecraft.client.renderer;

/**
 * Draws glowing entity outlines in the colour last set.
 */
public class OutlineBufferSource {
    private int color = 0xFFFFFFFF;

    public void setColor(int color) {
        this.color = color;
    }
}
