// Stand-in for Minecraft's AvatarRenderState: only what PvPCore calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

/**
 * What one frame draws of a player model; nameTag is null when no name is shown.
 */
public class AvatarRenderState extends EntityRenderState {
    public Component nameTag;
}
