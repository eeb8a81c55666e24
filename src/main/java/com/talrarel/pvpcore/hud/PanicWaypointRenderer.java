/*
 * Draws 2D diamond markers on the HUD for teammates' active panic calls and map marks, once per
 * frame. render checks the config flags, the hidden-HUD state and the camera. It then walks the
 * remote positions held by the network state and keeps only those whose expiry is still ahead,
 * that share the current dimension and server, and whose username is in the tab list. drawWaypoint
 * projects each remaining world position onto the screen, pins it to an edge when it is behind the
 * camera, and draws two nested diamonds with text labels. Nothing is stored between frames.
 */
package com.talrarel.pvpcore.hud;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePositionState;
import com.talrarel.pvpcore.network.PvPCoreWorldFingerprint;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PanicWaypointRenderer {
    private PanicWaypointRenderer() {
    }

    public static void render(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
        PvPCoreConfig cfg = PvPCoreClient.CONFIG;
        PvPCoreNetworkState state = PvPCoreClient.getNetworkState();
        Minecraft client = Minecraft.getInstance();

        if (context == null || cfg == null || state == null
                || client == null || client.player == null || client.level == null) {
            return;
        }

        // Hiding the HUD also hides every marker.
        if (client.gui.hud.isHidden()) {
            return;
        }
        if (!cfg.enabled || !cfg.networkEnabled || !cfg.panicMarkerEnabled) {
            return;
        }
        Camera camera = client.gameRenderer.mainCamera();
        if (camera == null) {
            return;
        }

        String currentDimension = client.level.dimension().identifier().toString();
        String currentServerLabel = currentServerLabel(client);
        // Wall-clock milliseconds, used both to expire markers and to drive the blink phase.
        long now = System.currentTimeMillis();

        for (PvPCoreRemotePositionState waypoint : state.getRemotePositions()) {
            // getPanicUntilMs is treated as an absolute expiry time; a marker whose expiry equals
            // now is already gone. Both marker kinds use this expiry.
            if (waypoint == null || waypoint.getPanicUntilMs() <= now) {
                continue;
            }
            if (!currentDimension.equals(waypoint.getDimension())) {
                continue;
            }
            if (!sameServer(currentServerLabel, waypoint.getServerLabel())) {
                continue;
            }
            // A teammate who is not in the current tab list gets no marker, even when the server
            // and dimension match.
            if (!PvPCoreWorldFingerprint.hasTabPlayer(client, waypoint.getUsername())) {
                continue;
            }
            drawWaypoint(context, client, camera, waypoint, now, cfg);
        }
    }

    private static void drawWaypoint(
            GuiGraphicsExtractor context,
            Minecraft client,
            Camera camera,
            PvPCoreRemotePositionState waypoint,
            long now,
            PvPCoreConfig cfg
    ) {
        // A kind of "MARK", in any case, selects the map-mark style; every other kind gets the
        // panic style.
        boolean mapMarker = "MARK".equalsIgnoreCase(waypoint.getMarkerKind());
        // Map marks sit just above the given point (0.10 blocks), while panic markers float 2.2
        // blocks up, roughly above a player's head.
        Vec3 target = new Vec3(
                waypoint.getX(),
                waypoint.getY() + (mapMarker ? 0.10D : 2.2D),
                waypoint.getZ()
        );
        Vec3 cameraPos = camera.position();
        Vec3 delta = target.subtract(cameraPos);
        double distance = delta.length();

        // Builds a camera basis (forward from pitch and yaw, right as the horizontal yaw+90
        // direction, up as their cross product) so that x, y and z are the target's offset in
        // camera space; z < 0 means the target is behind the viewer.
        Vec3 forward = Vec3.directionFromRotation(camera.xRot(), camera.yRot()).normalize();
        Vec3 right = Vec3.directionFromRotation(0.0F, camera.yRot() + 90.0F).normalize();
        Vec3 up = right.cross(forward).normalize();
        double x = delta.dot(right);
        double y = delta.dot(up);
        double z = delta.dot(forward);

        int width = context.guiWidth();
        int height = context.guiHeight();
        int centerY = height / 2;

        Vec3 projected = client.gameRenderer.projectPointToScreen(target);

        // Maps normalized device coordinates in -1..1 to GUI pixels. For example, with width 400,
        // projected.x 0 gives 200; projected.y 1 gives screenY 0, the top edge.
        double screenX = (projected.x + 1.0D) * 0.5D * width;
        double screenY = (1.0D - projected.y) * 0.5D * height;

        // Behind the camera: pin the marker to the screen edge on the target's side
        if (z < 0.0D) {
            screenX = x >= 0.0D ? width - 30 : 30;
            // Vertical placement follows the target's up/side ratio, clamped to ±0.75 and scaled
            // to 35% of the height. For example, with height 240, y 5 and x 2, the ratio 2.5
            // clamps to 0.75, so screenY = 120 - 0.75*240*0.35 = 57.
            screenY = centerY - Mth.clamp(y / Math.max(1.0D, Math.abs(x)), -0.75D, 0.75D) * height * 0.35D;
        }

        // Keeps the marker 30 px from the sides, 36 px from the top (room for the label above it)
        // and 64 px from the bottom (room for the labels below it); with width 400, drawX stays in
        // 30..370.
        int drawX = Mth.clamp((int) Math.round(screenX), 30, width - 30);
        int drawY = Mth.clamp((int) Math.round(screenY), 36, height - 64);

        // Toggles every 180 ms: one phase brightens the color by 1.15, the other dims it to 0.82
        // for marks or 0.55 for panic.
        boolean pulse = (now / 180L) % 2L == 0L;
        // The alpha byte from the config is dropped and full opacity is forced when the colors are
        // combined.
        int mapMarkerColor = cfg.mapMarkerColor & 0xFFFFFF;
        int panicMarkerColor = cfg.panicMarkerColor & 0xFFFFFF;
        int color = 0xFF000000 | adjustColor(
                mapMarker ? mapMarkerColor : panicMarkerColor,
                pulse ? 1.15f : (mapMarker ? 0.82f : 0.55f)
        );
        // Map marks are outlined in their own color darkened to 48%; panic markers always use a
        // fixed gold outline.
        int outline = mapMarker ? (0xFF000000 | adjustColor(mapMarkerColor, 0.48f)) : 0xFFFFD24A;
        // Base radii are 7/5 for marks and 9/6 for panic. At 150%, panic gives outer
        // round(13.5)=14 and inner 9.
        int outer = scaledRadius(mapMarker ? 7 : 9, mapMarker ? cfg.mapMarkerSizePercent : cfg.panicMarkerSizePercent);
        int inner = scaledRadius(mapMarker ? 5 : 6, mapMarker ? cfg.mapMarkerSizePercent : cfg.panicMarkerSizePercent);

        // The outer diamond is drawn first so that the smaller inner one leaves a ring of outline
        // color around it.
        drawDiamond(context, drawX, drawY, outer, outline);
        drawDiamond(context, drawX, drawY, inner, color);

        Font font = client.font;
        String name = waypoint.getUsername().isBlank() ? "Clan" : waypoint.getUsername();
        // The distance is measured from the camera, not the player, and rounded to whole meters.
        String distanceText = Math.round(distance) + "m";
        String help = mapMarker ? hereLabel(client) : helpLabel(client);

        Component helpComp = Component.literal(help)
                .withStyle(style -> style
                        .withColor(TextColor.fromRgb(mapMarker ? mapMarkerColor : panicMarkerColor))
                        .withBold(true));
        Component nameComp = Component.literal(mapMarker ? "[" + name + "]" : name)
                .withStyle(ChatFormatting.GRAY);
        Component distanceComp = mapMarker
                ? Component.literal(distanceText)
                .withStyle(style -> style.withColor(TextColor.fromRgb(mapMarkerColor)))
                : Component.literal(distanceText)
                .withStyle(ChatFormatting.YELLOW);

        // Map marks stack the help text and the bracketed name above the diamond with the distance
        // below it; panic markers put only the help text above and the name and distance below.
        context.text(
                font,
                helpComp,
                drawX - font.width(helpComp) / 2,
                drawY - outer - (mapMarker ? 20 : 13),
                0xFF000000 | (mapMarker ? mapMarkerColor : panicMarkerColor)
        );
        if (mapMarker) {
            context.text(font, nameComp, drawX - font.width(nameComp) / 2, drawY - outer - 9, 0xFFAAAAAA);
            context.text(font, distanceComp, drawX - font.width(distanceComp) / 2, drawY + outer + 6, 0xFF000000 | mapMarkerColor);
        } else {
            context.text(font, nameComp, drawX - font.width(nameComp) / 2, drawY + outer + 4, 0xFFAAAAAA);
            context.text(font, distanceComp, drawX - font.width(distanceComp) / 2, drawY + outer + 15, 0xFFFFFF55);
        }
    }

    /**
     * For example, base 5 at 50% gives round(2.5)=3; the result never drops below 2 px.
     */
    private static int scaledRadius(int base, int percent) {
        int clamped = Mth.clamp(percent, 50, 200);
        return Math.max(2, Math.round(base * clamped / 100.0f));
    }

    /**
     * Scales each RGB channel and clamps it to 255. For example, 0xFF5555 × 1.15 gives red 293→255
     * and 85→98 for the others, so 0xFF6262.
     */
    private static int adjustColor(int rgb, float multiplier) {
        int red = Mth.clamp(Math.round(((rgb >> 16) & 0xFF) * multiplier), 0, 255);
        int green = Mth.clamp(Math.round(((rgb >> 8) & 0xFF) * multiplier), 0, 255);
        int blue = Mth.clamp(Math.round((rgb & 0xFF) * multiplier), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Language codes starting with "es_" get the Spanish word; all others get English.
     */
    private static String helpLabel(Minecraft client) {
        String code = client != null && client.options != null ? client.options.languageCode : "";
        return code != null && code.toLowerCase(Locale.ROOT).startsWith("es_") ? "AYUDA" : "HELP";
    }

    private static String hereLabel(Minecraft client) {
        String code = client != null && client.options != null ? client.options.languageCode : "";
        return code != null && code.toLowerCase(Locale.ROOT).startsWith("es_") ? "AQUI" : "HERE";
    }

    /**
     * Singleplayer maps to a fixed label; on a server the connection address is trimmed and
     * lower-cased so it can be compared with the waypoint's label.
     */
    private static String currentServerLabel(Minecraft client) {
        if (client == null || client.getCurrentServer() == null) {
            return "singleplayer";
        }
        String address = client.getCurrentServer().ip;
        return address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank current label never matches, so nothing is shown when the server address is null;
     * both sides are normalized before the comparison.
     */
    private static boolean sameServer(String currentServerLabel, String waypointServerLabel) {
        String current = currentServerLabel == null ? "" : currentServerLabel.trim().toLowerCase(Locale.ROOT);
        String waypoint = waypointServerLabel == null ? "" : waypointServerLabel.trim().toLowerCase(Locale.ROOT);
        return !current.isBlank() && current.equals(waypoint);
    }

    /**
     * Fills one horizontal row per offset, with half-width radius-|offset|. A radius of r gives
     * 2r+1 rows; for example, r=2 gives row widths 1,3,5,3,1.
     */
    private static void drawDiamond(
            GuiGraphicsExtractor context,
            int centerX,
            int centerY,
            int radius,
            int color
    ) {
        for (int offset = -radius; offset <= radius; offset++) {
            int spread = radius - Math.abs(offset);
            context.fill(
                    centerX - spread,
                    centerY + offset,
                    centerX + spread + 1,
                    centerY + offset + 1,
                    color
            );
        }
    }
}
