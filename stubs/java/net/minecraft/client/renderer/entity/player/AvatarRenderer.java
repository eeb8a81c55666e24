// Stand-in for Minecraft's AvatarRenderer: the target of PvPCore's nameplate mixin.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;

/**
 * Draws player models.
 */
public class AvatarRenderer extends EntityRenderer<Avatar, AvatarRenderState> {
    /**
     * Adds the name tag: a player's profile name.
     */
    @Override
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.nameTag = avatar instanceof Player player ? Component.literal(player.getGameProfile().name()) : null;
    }
}
