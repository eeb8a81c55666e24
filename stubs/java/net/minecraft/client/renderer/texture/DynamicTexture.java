// Stand-in for Minecraft's DynamicTexture: only what PvPCore calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/**
 * A texture made from an image in memory, with a label for debugging.
 */
public final class DynamicTexture {
    private final Supplier<String> label;
    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.image = image;
    }
}
