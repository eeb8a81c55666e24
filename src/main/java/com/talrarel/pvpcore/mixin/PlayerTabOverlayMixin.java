package com.talrarel.pvpcore.mixin;

import com.talrarel.pvpcore.visual.PvPCoreRelationStyles;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
	/**
	 * Hands the tab-list name vanilla built to the relation styles, which return it unchanged
	 * when tab-list colours are off.
	 */
	@Inject(method = "getNameForDisplay(Lnet/minecraft/client/multiplayer/PlayerInfo;)Lnet/minecraft/network/chat/Component;", at = @At("RETURN"), cancellable = true)
	private void pvpcore$colorTabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
		if (info == null || info.getProfile() == null) {
			return;
		}
		cir.setReturnValue(PvPCoreRelationStyles.styleTabName(info.getProfile().name(), cir.getReturnValue()));
	}
}
