/*
 * Draws a column of avatar slots with health bars on the HUD, one for each non-blank watched
 * username in the config, in list order. Each name is looked up in the network state's remote
 * players. When the name is the local player and there is no online remote entry, the local
 * player's own health is used instead. Displayed health eases toward its target through a static
 * map keyed by lower-cased name, so the animation carries on across frames. Slot sizes come from
 * HudScale and the corner comes from HudAnchor, both parsed from config strings.
 */
package com.talrarel.pvpcore.hud;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.PvPCoreIconCache;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class TeamHealthOverlayRenderer {
    /**
     * Smoothed health per lower-cased display name. Entries are never removed, and a name seen for
     * the first time starts at its target, so it does not animate up from zero.
     */
    private static final Map<String, Float> SMOOTHED_HEALTH = new HashMap<>();

    /**
     * Gap from the screen edge for right and bottom anchors; top anchors use the fixed y of 56
     * instead.
     */
    private static final int HUD_MARGIN = 18;

    private TeamHealthOverlayRenderer() {
    }

    public static void render(
            GuiGraphicsExtractor context,
            DeltaTracker tickCounter
    ) {
        if (context == null || tickCounter == null) {
            return;
        }

        PvPCoreConfig cfg = PvPCoreClient.CONFIG;
        PvPCoreNetworkState networkState = PvPCoreClient.getNetworkState();
        Minecraft client = Minecraft.getInstance();

        if (cfg == null || networkState == null || client == null || client.player == null) {
            return;
        }

        if (client.gui.hud.isHidden()) {
            return;
        }

        if (!cfg.enabled || !cfg.networkEnabled || !cfg.networkHudEnabled) {
            return;
        }

        List<String> watchedIds = cfg.networkWatchedPlayerIds;
        if (watchedIds == null || watchedIds.isEmpty()) {
            return;
        }

        Font font = client.font;
        HudScale scale = HudScale.fromConfig(cfg.networkHudSize);
        int size = scale.avatarSize;
        int barWidth = scale.barWidth;
        int barHeight = scale.barHeight;
        int slotHeight = scale.slotHeight;
        int slotGap = scale.spacing;
        long now = System.currentTimeMillis();

        // Counts slots with the same skip rule the drawing loop uses, so that bottom-anchored
        // columns end exactly at the margin.
        int slotCount = (int) watchedIds.stream()
                .filter(id -> id != null && !id.isBlank())
                .count();

        if (slotCount <= 0) {
            return;
        }

        // For example, NORMAL with 3 slots gives 3*47 + 2*2 = 145 px.
        int hudHeight = slotCount * slotHeight + Math.max(0, slotCount - 1) * slotGap;

        HudAnchor anchor = HudAnchor.fromConfig(cfg.networkHudPosition);

        // The bar is 2 px wider than the avatar and starts 1 px to its left, so a right-anchored
        // column reaches 1 px past x+size.
        int x = anchor.isRight()
                ? context.guiWidth() - HUD_MARGIN - size
                : HUD_MARGIN;
        int y = anchor.isBottom()
                ? context.guiHeight() - HUD_MARGIN - hudHeight
                : 56;

        for (String watchedId : watchedIds) {
            if (watchedId == null || watchedId.isBlank()) {
                continue;
            }

            PvPCoreRemotePlayerState remotePlayer =
                    networkState.findRemotePlayerByUsername(watchedId);
            boolean isSelf = client.player.getGameProfile().name().equalsIgnoreCase(watchedId);

            boolean online = remotePlayer != null && remotePlayer.isOnline();
            // A missing remote entry counts as 0% and offline; reported values are clamped to
            // 0..100.
            int healthPercent = remotePlayer == null
                    ? 0
                    : Mth.clamp(remotePlayer.getHealthPercent(), 0, 100);

            String displayUsername = remotePlayer != null && !remotePlayer.getUsername().isBlank()
                    ? remotePlayer.getUsername()
                    : watchedId;
            // Your own slot falls back to local health when the network has you offline or
            // unknown. For example, 14 of 20 hearts gives 70%.
            if (!online && isSelf) {
                float max = client.player.getMaxHealth();
                healthPercent = max <= 0.01F
                        ? 0
                        : Math.round((client.player.getHealth() / max) * 100.0F);
                online = true;
                displayUsername = client.player.getGameProfile().name();
            }

            // The key is lower-cased so that names differing only in case share one smoothing
            // entry.
            float smoothHealth = smooth(displayUsername.toLowerCase(Locale.ROOT), healthPercent);

            int bgColor = online ? 0xFF11161D : 0xFF1D2127;
            int borderColor = online ? 0xD6FFFFFF : 0x9A7E8790;

            /*
             * Avatar cuadrado con borde.
             */
            context.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xD0000000);
            // Background and border are darker and dimmer for offline slots.
            context.fill(x, y, x + size, y + size, bgColor);
            drawOutline(context, x, y, size, size, borderColor);

            /*
             * Cabeza desde texture cache.
             */
            String iconId = remotePlayer != null && remotePlayer.getIconId() != null && !remotePlayer.getIconId().isBlank()
                    ? remotePlayer.getIconId()
                    : PvPCoreIconCache.iconIdForUsername(displayUsername);

            // A null texture draws the initials instead of a head.
            Identifier textureId = PvPCoreIconCache.getInstance().getTexture(iconId);

            if (textureId != null) {
                // Draws the whole texture (UV 0,0 with a region equal to the texture size) into a
                // size×size square.
                context.blit(
                        RenderPipelines.GUI_TEXTURED,
                        textureId,
                        x,
                        y,
                        0.0F,
                        0.0F,
                        size,
                        size,
                        size,
                        size
                );
            } else {
                /*
                 * Fallback interno: letras iniciales dibujadas por el renderer.
                 */
                String initials = initials(displayUsername);
                int textWidth = font.width(initials);
                context.text(
                        font,
                        initials,
                        x + (size - textWidth) / 2,
                        y + 12,
                        0xFFFFFFFF
                );
            }

            /*
             * Barra de vida.
             */
            int barX = x - 1;
            // The bar sits 3 px below the avatar.
            int barY = y + size + 3;
            context.fill(barX, barY, barX + barWidth, barY + barHeight, 0xE4000000);
            drawOutline(context, barX, barY, barWidth, barHeight, 0xB0000000);

            // For example, smoothed health 50 on a 28 px bar fills 14 px; the clamp stops rounding
            // from overrunning the bar.
            int healthFillWidth = Mth.clamp(
                    Math.round((smoothHealth / 100.0f) * barWidth),
                    0,
                    barWidth
            );

            int fillColor = fillColor(smoothHealth, online, now);
            int glowColor = glowColor(smoothHealth, online, now);

            // The glow is painted first and the fill then covers the same rectangle; empty bars
            // draw neither.
            if (healthFillWidth > 0) {
                context.fill(
                        barX,
                        barY,
                        barX + healthFillWidth,
                        barY + barHeight,
                        glowColor
                );
                context.fill(
                        barX,
                        barY,
                        barX + healthFillWidth,
                        barY + barHeight,
                        fillColor
                );
            }

            /*
             * Nombre debajo.
             */
            String shownUsername = trimLabel(displayUsername, 8);
            // A label limit of 8 turns "Alexander99" into "Alexand." (seven characters plus a
            // dot).
            int labelY = barY + barHeight + scale.labelOffsetY;

            drawScaledLabel(
                    context,
                    font,
                    shownUsername,
                    x,
                    size,
                    labelY,
                    scale.labelScale,
                    online ? 0xFFEDEDED : 0xFFB8C0C8
            );

            // Offline slots get a red X in the avatar's top-right corner.
            if (!online) {
                context.text(font, "X", x + size - 8, y + 2, 0xFFFF4A4A);
            }

            // Steps down by one slot plus the gap; the loop always moves downward, even for bottom
            // anchors, because the start y already accounts for the full height.
            y += slotHeight + slotGap;
        }
    }

    /**
     * Moves 22% of the remaining gap on each call, which is each frame, so the speed depends on
     * frame rate. From 100 toward 50 the next value is 89. It snaps to the target once it is
     * within 0.5.
     */
    private static float smooth(String key, int target) {
        float current = SMOOTHED_HEALTH.getOrDefault(key, (float) target);
        float next = current + (target - current) * 0.22F;
        if (Math.abs(next - target) < 0.5F) {
            next = target;
        }
        SMOOTHED_HEALTH.put(key, next);
        return next;
    }

    /**
     * Returns the first two characters upper-cased, or the single character for one-letter names;
     * blank names give "?".
     */
    private static String initials(String username) {
        if (username == null || username.isBlank()) {
            return "?";
        }
        String clean = username.trim();
        return clean.length() == 1
                ? clean.toUpperCase(Locale.ROOT)
                : clean.substring(0, Math.min(2, clean.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Names longer than max are cut to max-1 characters plus a dot; blank names give "?".
     */
    private static String trimLabel(String value, int max) {
        if (value == null || value.isBlank()) {
            return "?";
        }
        String clean = value.trim();
        if (clean.length() <= max) {
            return clean;
        }
        if (max <= 1) {
            return clean.substring(0, 1);
        }
        return clean.substring(0, max - 1) + ".";
    }

    /**
     * Health of 60 and above is green and 40 up to 60 is orange. Below 40 it blinks between two
     * reds every 250 ms; offline slots are always gray.
     */
    private static int fillColor(float healthPercent, boolean online, long now) {
        if (!online) {
            return 0xFF4B5561;
        }

        if (healthPercent >= 60.0F) {
            return 0xFF3DE46D;
        }

        if (healthPercent >= 40.0F) {
            return 0xFFFFA63D;
        }

        boolean pulse = (now / 250L) % 2L == 0L;
        return pulse ? 0xFFFF4C4C : 0xFFD32020;
    }

    /**
     * Uses the same bands as fillColor but with translucent colors (alpha 0xAA, or 0x88 in the
     * dark blink phase).
     */
    private static int glowColor(float healthPercent, boolean online, long now) {
        if (!online) {
            return 0xAA2E3742;
        }

        if (healthPercent >= 60.0F) {
            return 0xAA7CFF98;
        }

        if (healthPercent >= 40.0F) {
            return 0xAAFFD37A;
        }

        boolean pulse = (now / 250L) % 2L == 0L;
        return pulse ? 0xAAFFADAD : 0x88C21717;
    }

    /**
     * Draws a 1 px frame inside the given rectangle, one fill per edge.
     */
    private static void drawOutline(
            GuiGraphicsExtractor context,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        context.fill(x, y, x + width, y + 1, color);
        context.fill(x, y + height - 1, x + width, y + height, color);
        context.fill(x, y, x + 1, y + height, color);
        context.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Centers the scaled text under the avatar; text wider than the avatar starts at the avatar's
     * left edge. For example, NORMAL text 40 px wide × 0.68 = 27.2 > 26 starts at avatarX. The
     * push and pop keep the scale from leaking into later draws.
     */
    private static void drawScaledLabel(
            GuiGraphicsExtractor context,
            Font font,
            String value,
            int avatarX,
            int avatarSize,
            int y,
            float scale,
            int color
    ) {
        int rawWidth = font.width(value);
        float scaledWidth = rawWidth * scale;
        float startX = avatarX + (Math.max(0.0F, (avatarSize - scaledWidth) / 2.0F));
        Matrix3x2fStack matrices = context.pose();
        matrices.pushMatrix();
        matrices.translate(startX, y);
        matrices.scale(scale, scale);
        context.text(font, value, 0, 0, color);
        matrices.popMatrix();
    }

    private enum HudAnchor {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT;

        /**
         * Parses the config value case-insensitively; blank or unknown values give TOP_LEFT.
         */
        static HudAnchor fromConfig(String raw) {
            if (raw == null || raw.isBlank()) {
                return TOP_LEFT;
            }
            try {
                return HudAnchor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return TOP_LEFT;
            }
        }

        boolean isRight() {
            return this == TOP_RIGHT || this == BOTTOM_RIGHT;
        }

        boolean isBottom() {
            return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
        }
    }

    /**
     * Columns: avatar size, bar width, bar height, slot height, gap between slots, label scale,
     * and label offset below the bar.
     */
    private enum HudScale {
        BIG(32, 34, 6, 56, 2, 0.75F, 3),
        NORMAL(26, 28, 5, 47, 2, 0.68F, 2),
        SMALL(22, 24, 4, 40, 1, 0.60F, 2);

        private final int avatarSize;
        private final int barWidth;
        private final int barHeight;
        private final int slotHeight;
        private final int spacing;
        private final float labelScale;
        private final int labelOffsetY;

        HudScale(
                int avatarSize,
                int barWidth,
                int barHeight,
                int slotHeight,
                int spacing,
                float labelScale,
                int labelOffsetY
        ) {
            this.avatarSize = avatarSize;
            this.barWidth = barWidth;
            this.barHeight = barHeight;
            this.slotHeight = slotHeight;
            this.spacing = spacing;
            this.labelScale = labelScale;
            this.labelOffsetY = labelOffsetY;
        }

        /**
         * Blank or unknown values give BIG, although the config's own default is NORMAL.
         */
        static HudScale fromConfig(String raw) {
            if (raw == null || raw.isBlank()) {
                return BIG;
            }
            try {
                return HudScale.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return BIG;
            }
        }
    }

}
