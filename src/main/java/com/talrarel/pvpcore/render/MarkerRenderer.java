/*
 * Draws on-screen diamond markers with text labels for the shared waypoints held in core.state().
 * render keeps only waypoints that match the current dimension and server label and whose username
 * appears in the player list, then passes each one to draw. draw turns the yaw and pitch offset
 * from the viewer into a screen position and takes colors and sizes from PvPCore.config().
 * Waypoints whose kind is MARK get a label, an owner tag and a distance. All other waypoints are
 * drawn as panic markers with a label, the username and a distance.
 */
package com.talrarel.pvpcore.render;

import com.mojang.authlib.GameProfile;
import com.talrarel.pvpcore.PvPCore;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.Protocol;
import com.talrarel.pvpcore.network.Waypoint;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;

public final class MarkerRenderer {
    private MarkerRenderer() {
    }

    public static void render(Minecraft client, PvPCore core) {
        // Nothing is drawn while any of these client references is null or while field_74319_N is
        // set, and this check runs before the loop, so no waypoint work happens at all in that
        // case.
        if (client == null || client.field_71439_g == null || client.field_71441_e == null || client.field_71474_y.field_74319_N) return;
        if (core == null || !PvPCore.config().panicMarkerEnabled) return;
        ScaledResolution resolution = new ScaledResolution(client);
        // All three filters must pass; the server label comparison ignores case, the dimension
        // comparison does not.
        for (Waypoint waypoint : core.state().activeWaypoints()) {
            if (!Protocol.dimension(client).equals(waypoint.dimension)) continue;
            if (!Protocol.server(client).equalsIgnoreCase(waypoint.serverLabel)) continue;
            // Waypoints whose username is null, empty or not in the player list are skipped, as
            // decided by onTab.
            if (!onTab(client, waypoint.username)) continue;
            draw(client, resolution, waypoint);
        }
    }

    private static void draw(Minecraft client, ScaledResolution resolution, Waypoint waypoint) {
        double dx = waypoint.x - client.field_71439_g.field_70165_t;
        // dy adds func_70047_e to field_70163_u, so pitch is measured from that raised height
        // rather than from field_70163_u alone.
        double dy = waypoint.y - (client.field_71439_g.field_70163_u + client.field_71439_g.func_70047_e());
        double dz = waypoint.z - client.field_71439_g.field_70161_v;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float wantedYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yawDelta = MathHelper.func_76142_g(wantedYaw - client.field_71439_g.field_70177_z);
        // The 0.001 floor keeps the horizontal argument positive, so a waypoint straight overhead
        // still gives a finite pitch near -90 degrees.
        float wantedPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001D, horizontal)));
        float pitchDelta = wantedPitch - client.field_71439_g.field_70125_A;
        // Map the angular offset onto the screen; targets behind the player stick to the side edges.
        int centerX = resolution.func_78326_a() / 2;
        int centerY = resolution.func_78328_b() / 2;
        // Example on a 200-wide scaled screen: centerX is 100, and a yawDelta of 35 gives 100 +
        // round(35 / 70 * 100) = 150; a 70 degree yaw offset reaches the horizontal edge and a 55
        // degree pitch offset reaches the vertical edge.
        int x = centerX + Math.round((yawDelta / 70f) * centerX);
        int y = centerY + Math.round((pitchDelta / 55f) * centerY);
        if (Math.abs(yawDelta) > 90f) {
            x = yawDelta > 0f ? resolution.func_78326_a() - 28 : 28;
            y = centerY;
        }
        // Clamping keeps the diamond and its text on screen: 28 pixels from each side, 34 from the
        // top and 58 from the bottom, leaving room for the lines drawn below the marker.
        x = MathHelper.func_76125_a(x, 28, resolution.func_78326_a() - 28);
        y = MathHelper.func_76125_a(y, 34, resolution.func_78328_b() - 58);
        boolean mark = "MARK".equalsIgnoreCase(waypoint.kind);
        // Flips every 180 ms, alternating the core color between a brightened shade and a dimmed
        // one.
        boolean pulse = (System.currentTimeMillis() / 180L) % 2L == 0L;
        PvPCoreConfig config = PvPCore.config();
        int markerColor = config.mapMarkerColor & 0x00FFFFFF;
        // Size percentages outside 50 to 200 fall back to 100.
        int markerSize = config.mapMarkerSizePercent >= 50 && config.mapMarkerSizePercent <= 200 ? config.mapMarkerSizePercent : 100;
        int panicColor = config.panicMarkerColor & 0x00FFFFFF;
        int panicSize = config.panicMarkerSizePercent >= 50 && config.panicMarkerSizePercent <= 200 ? config.panicMarkerSizePercent : 100;
        // Config colors are masked to 24 bits and then given full alpha, so any alpha stored in
        // config has no effect.
        int haloColor = mark ? 0xFF000000 | adjustColor(markerColor, 0.45f) : 0xFFFFD24A;
        int coreColor = 0xFF000000 | adjustColor(mark ? markerColor : panicColor, pulse ? 1.15f : (mark ? 0.78f : 0.55f));
        // Example: base 7 at 50 percent gives round(3.5) = 4; any result below 2 is raised to 2 by
        // scaledRadius.
        int haloRadius = scaledRadius(mark ? 7 : 9, mark ? markerSize : panicSize);
        int coreRadius = scaledRadius(mark ? 5 : 6, mark ? markerSize : panicSize);
        diamond(x, y, haloRadius, haloColor);
        diamond(x, y, coreRadius, coreColor);
        String label = mark ? localized(client, "AQUI", "HERE") : localized(client, "AYUDA", "HELP");
        int labelColor = 0xFF000000 | (mark ? markerColor : panicColor);
        // Panic markers put the label above the diamond and the name and distance below it; MARK
        // markers stack the label and owner above and the distance below. Each string is centred
        // by subtracting half its func_78256_a width from x.
        if (!mark) {
            client.field_71466_p.func_175063_a(EnumChatFormatting.BOLD + label, x - client.field_71466_p.func_78256_a(label) / 2,
                    y - haloRadius - 13, labelColor);
            String name = waypoint.username == null ? "" : waypoint.username;
            client.field_71466_p.func_175063_a(EnumChatFormatting.GRAY + name, x - client.field_71466_p.func_78256_a(name) / 2,
                    y + haloRadius + 4, 0xFFAAAAAA);
            String meters = Math.round(distance) + "m";
            client.field_71466_p.func_175063_a(EnumChatFormatting.YELLOW + meters, x - client.field_71466_p.func_78256_a(meters) / 2,
                    y + haloRadius + 15, 0xFFFFFF55);
        } else {
            client.field_71466_p.func_175063_a(EnumChatFormatting.BOLD + label, x - client.field_71466_p.func_78256_a(label) / 2,
                    y - haloRadius - 20, labelColor);
            // A null or empty username shows as [Clan].
            String owner = "[" + (waypoint.username == null || waypoint.username.isEmpty() ? "Clan" : waypoint.username) + "]";
            client.field_71466_p.func_175063_a(EnumChatFormatting.GRAY + owner, x - client.field_71466_p.func_78256_a(owner) / 2,
                    y - haloRadius - 9, 0xFFAAAAAA);
            String meters = Math.round(distance) + "m";
            client.field_71466_p.func_175063_a(meters, x - client.field_71466_p.func_78256_a(meters) / 2,
                    y + haloRadius + 6, labelColor);
        }
    }

    private static void diamond(int cx, int cy, int radius, int color) {
        // Example for radius 2: rows -2 to 2 get halfWidth 0, 1, 2, 1, 0, so the rows widen and
        // then narrow into a diamond 2 * radius + 1 rows tall.
        for (int row = -radius; row <= radius; row++) {
            int halfWidth = radius - Math.abs(row);
            Gui.func_73734_a(cx - halfWidth, cy + row, cx + halfWidth + 1, cy + row + 1, color);
        }
    }

    private static int scaledRadius(int base, int sizePercent) {
        return Math.max(2, Math.round(base * sizePercent / 100f));
    }

    private static int adjustColor(int rgb, float factor) {
        // Each channel is scaled and capped at 255, and the top byte is dropped, so callers add
        // alpha themselves. Example: 0x804020 at factor 1.15 gives channels 147, 74 and 37.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    private static boolean onTab(Minecraft client, String username) {
        if (username == null || username.isEmpty() || client.func_147114_u() == null) return false;
        // The client's own profile name counts as listed before the player list is scanned.
        if (client.field_71439_g != null && username.equalsIgnoreCase(client.field_71439_g.func_146103_bH().getName())) return true;
        for (NetworkPlayerInfo info : client.func_147114_u().func_175106_d()) {
            GameProfile profile = info.func_178845_a();
            if (profile != null && username.equalsIgnoreCase(profile.getName())) return true;
        }
        return false;
    }

    private static String localized(Minecraft client, String spanish, String english) {
        // Any language code that starts with es_, in any case, selects the Spanish text; a null
        // code selects English.
        return client.field_71474_y.field_74363_ab != null && client.field_71474_y.field_74363_ab.toLowerCase().startsWith("es_") ? spanish : english;
    }
}
