package com.talrarel.pvpcore.mixin;

import com.talrarel.pvpcore.visual.PvPCoreNativeGlow;

import net.minecraft.client.renderer.OutlineBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(OutlineBufferSource.class)
public abstract class OutlineBufferSourceMixin {
	/**
	 * The outline colour arrives opaque; the alpha left by the last color() call takes its place.
	 */
	@ModifyVariable(method = "setColor(I)V", at = @At("HEAD"), argsOnly = true)
	private int pvpcore$outlineAlpha(int color) {
		return PvPCoreNativeGlow.applyOutlineAlpha(color);
	}
}
