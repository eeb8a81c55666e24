/*
 * Turns a player's resolved relation into colors for the tab list, names and glow. getStyledPlayer
 * combines the network's record with the local relation lists and prefers the local verdict. The
 * other methods map its relation string to configured colors, with "ally" and "enemy" as the only
 * recognized values and anything else treated as unknown.
 */
package com.talrarel.pvpcore.visual;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;
import com.talrarel.pvpcore.relations.PvPCoreRelations;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

public final class PvPCoreRelationStyles {
    private PvPCoreRelationStyles() {
    }

    public static Component styleTabName(String username, Component original) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (config == null || !config.tabListColorsEnabled || username == null || username.isBlank()) {
            return original;
        }

        // This is not null for a non-blank name, because getStyledPlayer builds a local record
        // when the network has none.
        PvPCoreRemotePlayerState remotePlayer = getStyledPlayer(username);
        if (remotePlayer == null) {
            return original;
        }

        int color = switch (remotePlayer.getRelation().toLowerCase()) {
            case "ally" -> config.allyNameColor;
            case "enemy" -> config.enemyNameColor;
            default -> config.unknownNameColor;
        };

        // Copying leaves the caller's component unchanged; a null original becomes the plain
        // username.
        MutableComponent styled = original == null ? Component.literal(username) : original.copy();
        styled.setStyle(styled.getStyle().withColor(TextColor.fromRgb(color)));
        return styled;
    }

    /**
     * Returns null only when there is no config or the name is blank. The relation comes from
     * relationFor when local relations exist, otherwise from the network record, otherwise
     * "unknown". When the network doesn't know the player, a local record is built.
     */
    public static PvPCoreRemotePlayerState getStyledPlayer(String username) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (config == null || username == null || username.isBlank()) {
            return null;
        }

        PvPCoreNetworkState networkState = PvPCoreClient.getNetworkState();
        PvPCoreRemotePlayerState networkPlayer = networkState == null
                ? null
                : networkState.findRemotePlayerByUsername(username);

        PvPCoreRelations relations = PvPCoreClient.getRelations();
        String relation = relations == null
                ? networkPlayer == null ? "unknown" : networkPlayer.getRelation()
                : relations.relationFor(username, networkPlayer);

        PvPCoreRemotePlayerState styledPlayer = networkPlayer == null
                ? PvPCoreRemotePlayerState.local(username, relation)
                : networkPlayer;
        // The resolved relation is written onto the returned record, which may be the object the
        // network state returned, so callers read the relation through getRelation.
        styledPlayer.setRelation(relation);
        return styledPlayer;
    }

    public static int nameColor(PvPCoreRemotePlayerState remotePlayer) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (config == null || remotePlayer == null) {
            return 0xFFFFFF;
        }

        return switch (remotePlayer.getRelation().toLowerCase()) {
            case "ally" -> config.allyNameColor;
            case "enemy" -> config.enemyNameColor;
            default -> config.unknownNameColor;
        };
    }

    public static int glowColor(PvPCoreRemotePlayerState remotePlayer) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (config == null || remotePlayer == null) {
            return 0;
        }

        return switch (remotePlayer.getRelation().toLowerCase()) {
            case "ally" -> config.allyGlowColor;
            case "enemy" -> config.enemyGlowColor;
            // Zero means no glow: shouldGlow in PvPCoreNativeGlow rejects players with this color,
            // so unknown relations never glow.
            default -> 0;
        };
    }
}
