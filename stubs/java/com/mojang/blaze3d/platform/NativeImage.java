// Stand-in for Minecraft's NativeImage: only what PvPCore calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A decoded image held in memory.
 */
public final class NativeImage {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Decodes PNG (or any format ImageIO reads). Bytes that are not an image throw IOException.
     */
    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return new NativeImage(image);
    }
}
