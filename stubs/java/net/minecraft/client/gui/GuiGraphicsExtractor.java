// Stand-in for Minecraft's GuiGraphicsExtractor: only what PvPCore and the stand-in game call.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects what a GUI pass draws instead of rendering it. Each item is placed through the current
 * pose, so translated and scaled draws are recorded where they would appear.
 */
public final class GuiGraphicsExtractor {
    private static final int LINE_HEIGHT = 9;

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, Component text, int x, int y, int color) {
        record("text", text.getString(), x, y, x + font.width(text), y + LINE_HEIGHT, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        record("text", text, x, y, x + font.width(text), y + LINE_HEIGHT, color);
    }

    /**
     * Text whose middle sits at x.
     */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", x1, y1, x2, y2, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        record("image", texture.toString(), x, y, x + width, y + height, 0xFFFFFFFF);
    }

    /**
     * Everything drawn so far, in order.
     */
    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    private void record(String kind, String label, int x1, int y1, int x2, int y2, int color) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        int left = Math.round(Math.min(from.x, to.x));
        int top = Math.round(Math.min(from.y, to.y));
        drawn.add(new Drawn(kind, label, left, top,
                Math.round(Math.max(from.x, to.x)) - left, Math.round(Math.max(from.y, to.y)) - top, color));
    }

    /**
     * One drawn item: kind is "text", "fill" or "image"; label is the text or the texture id;
     * color is ARGB.
     */
    public record Drawn(String kind, String label, int x, int y, int width, int height, int color) {
    }
}
