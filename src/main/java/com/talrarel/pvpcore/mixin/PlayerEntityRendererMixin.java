/*
 * Recolors player nameplates according to their relation style once the avatar renderer has filled
 * in its render state. When nameplate colors are enabled and the nameplate text maps to a styled
 * player, the name tag is replaced by a copy tinted with that player's color. Otherwise the
 * vanilla name tag is left untouched.
 */
package com.talrarel.pvpcore.mixin;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;
import com.talrarel.pvpcore.visual.PvPCoreRelationStyles;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PlayerEntityRendererMixin {
	/**
	 * Injecting at TAIL runs after vanilla has set state.nameTag, so the replacement is not
	 * overwritten by the rest of the method.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
	private void pvpcore$colorRelationNameplate(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
		PvPCoreConfig config = PvPCoreClient.CONFIG;
		if (config == null || state == null || state.nameTag == null) {
			return;
		}
		if (!config.nameplateColorsEnabled) {
			return;
		}

		// The lookup key is the nameplate's plain text with formatting dropped, not the entity's
		// profile name.
		String observedName = state.nameTag.getString();
		PvPCoreRemotePlayerState player = PvPCoreRelationStyles.getStyledPlayer(observedName);
		if (player == null) {
			return;
		}

		state.nameTag = colored(state.nameTag, PvPCoreRelationStyles.nameColor(player));
	}

	private static Component colored(Component text, int rgb) {
		// Recoloring a copy leaves the original component unchanged. Only the root style gets the
		// color, so child parts with their own color keep it.
		MutableComponent copy = text.copy();
		copy.setStyle(copy.getStyle().withColor(TextColor.fromRgb(rgb)));
		return copy;
	}
}
