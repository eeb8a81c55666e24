/*
 * Recolors player-list names and draws box outlines around players according to core.relation.
 * updateTabColors saves each entry's first display name in ORIGINAL_NAMES so it can put that name
 * back when tab colors are switched off. While tab colors are on, it replaces the entry's name
 * with core.colorCode(relation) followed by the name. renderOutlines outlines only ally and enemy
 * players whose box centre passes the ray check in hasLiquidFreeLineOfSight.
 */
package com.talrarel.pvpcore.render;

import com.talrarel.pvpcore.PvPCore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

import org.lwjgl.opengl.GL11;

public final class RelationRenderer {
    /**
     * Keyed by profile id and holding the display name seen on first encounter, which may be null;
     * entries are never removed in this class.
     */
    private static final Map<UUID, IChatComponent> ORIGINAL_NAMES = new HashMap<>();

    private RelationRenderer() {
    }

    public static void updateTabColors(Minecraft client, PvPCore core) {
        if (client == null || client.func_147114_u() == null || core == null) return;
        for (NetworkPlayerInfo info : client.func_147114_u().func_175106_d()) {
            if (info.func_178845_a() == null) continue;
            UUID uuid = info.func_178845_a().getId();
            // Captured before the replacement below, so later restores use the value seen on first
            // encounter rather than a recolored name.
            if (!ORIGINAL_NAMES.containsKey(uuid)) ORIGINAL_NAMES.put(uuid, info.func_178854_k());
            if (!PvPCore.config().tabListColorsEnabled) {
                info.func_178859_a(ORIGINAL_NAMES.get(uuid));
                continue;
            }
            String name = info.func_178845_a().getName();
            String relation = core.relation(name);
            // Rebuilt on every call from the current relation, so a relation change shows up on
            // the next update.
            info.func_178859_a(new ChatComponentText(core.colorCode(relation) + name));
        }
    }

    public static void renderOutlines(Minecraft client, PvPCore core, float partialTicks) {
        if (client == null || client.field_71441_e == null || client.field_71439_g == null || core == null) return;
        if (!PvPCore.config().playerOutlineEnabled) return;
        // These three values are subtracted from each box below, so boxes are drawn relative to
        // them instead of in raw world coordinates.
        double x = client.func_175598_ae().field_78730_l;
        double y = client.func_175598_ae().field_78731_m;
        double z = client.func_175598_ae().field_78728_n;
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        // 770 and 771 are the OpenGL constants for source alpha and one minus source alpha, which
        // gives translucent blending for the alpha of 130 used below.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179132_a(false);
        GL11.glLineWidth(1.5f);
        for (EntityPlayer player : client.field_71441_e.field_73010_i) {
            if (player == client.field_71439_g || player.func_82150_aj() || player.func_98034_c(client.field_71439_g)) continue;
            if (player.field_70128_L || player.func_70090_H() || player.func_180799_ab()) continue;
            String relation = core.relation(player.func_146103_bH().getName());
            // Any other relation, including null, is skipped, so the ray in
            // hasLiquidFreeLineOfSight is cast only for players that pass the cheaper checks.
            if (!"ally".equals(relation) && !"enemy".equals(relation)) continue;
            if (!hasLiquidFreeLineOfSight(client, player, partialTicks)) continue;
            int color = "ally".equals(relation) ? PvPCore.config().allyOutlineColor : PvPCore.config().enemyOutlineColor;
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // Growing the box by 0.03 on each side keeps the outline just outside the player's own
            // box.
            AxisAlignedBB box = player.func_174813_aQ().func_72314_b(0.03D, 0.03D, 0.03D).func_72317_d(-x, -y, -z);
            RenderGlobal.func_181563_a(box, r, g, b, 130);
        }
        // Undoes the state changes made before the loop in reverse order, so anything drawn later
        // does not inherit them.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k();
        GlStateManager.func_179098_w();
        GlStateManager.func_179121_F();
    }

    private static boolean hasLiquidFreeLineOfSight(Minecraft client, EntityPlayer player, float partialTicks) {
        Vec3 eye = client.field_71439_g.func_174824_e(partialTicks);
        AxisAlignedBB box = player.func_174813_aQ();
        Vec3 target = new Vec3(
                (box.field_72340_a + box.field_72336_d) * 0.5D,
                (box.field_72338_b + box.field_72337_e) * 0.5D,
                (box.field_72339_c + box.field_72334_f) * 0.5D
        );
        // Liquids count as blockers here, so players behind water or lava get no outline.
        MovingObjectPosition hit = client.field_71441_e.func_147447_a(eye, target, true, false, false);
        // The ray counts as clear when nothing is hit, or when the hit point's func_72436_e from
        // the eye is at least the target centre's value minus 0.25.
        return hit == null || hit.field_72307_f == null || hit.field_72307_f.func_72436_e(eye) >= target.func_72436_e(eye) - 0.25D;
    }
}
