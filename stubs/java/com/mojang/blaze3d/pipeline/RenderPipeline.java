// Stand-in for Minecraft's RenderPipeline: only what PvPCore calls.
package com.mojang.blaze3d.pipeline;

/**
 * Names how a draw is rendered; the stand-in renders nothing.
 */
public record RenderPipeline(String name) {
}
