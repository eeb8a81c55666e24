package com.talrarel.pvpcore.mixin;

import com.talrarel.pvpcore.visual.PvPCoreNativeGlow;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
	/**
	 * Replaces the team colour vanilla put in the outline with the relation glow colour. color()
	 * also leaves the alpha that OutlineBufferSourceMixin adds back.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;F)V", at = @At("TAIL"))
	private void pvpcore$relationOutlineColor(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
		if (state != null && PvPCoreNativeGlow.shouldGlow(entity)) {
			state.outlineColor = PvPCoreNativeGlow.color(entity);
		}
	}
}
