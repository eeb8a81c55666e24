// Stand-in for Minecraft's ClientLevel: only what PvPCore and the stand-in game call.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The world the client is in: a dimension and the players standing in it. It holds no blocks.
 */
public final class ClientLevel {
    private final ResourceKey<ClientLevel> dimension;
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<ClientLevel> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<ClientLevel> dimension() {
        return dimension;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    /**
     * With no blocks, every ray misses at its end.
     */
    public BlockHitResult clip(ClipContext context) {
        return BlockHitResult.miss(context.getTo());
    }
}
