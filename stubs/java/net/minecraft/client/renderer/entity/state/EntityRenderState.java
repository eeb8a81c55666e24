// Stand-in for Minecraft's EntityRenderState: only what PvPCore calls.
package net.minecraft.client.renderer.entity.state;

/**
 * What one frame draws of an entity; outlineColor is the glow outline RGB, 0 for none.
 */
public class EntityRenderState {
    public int outlineColor;
}
