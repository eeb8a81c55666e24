package com.talrarel.pvpcore.mixin;

import com.talrarel.pvpcore.visual.PvPCoreNativeGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftGlowMixin {
	/**
	 * Adds relation glow on top of vanilla glowing; an entity vanilla already outlines is left as
	 * it is.
	 */
	@Inject(method = "shouldEntityAppearGlowing(Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"), cancellable = true)
	private void pvpcore$relationGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		if (!cir.getReturnValueZ() && PvPCoreNativeGlow.shouldGlow(entity)) {
			cir.setReturnValue(true);
		}
	}
}
