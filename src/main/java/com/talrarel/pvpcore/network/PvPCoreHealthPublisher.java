/*
 * Decides on each tick whether to send the local player's health through the network client. A
 * change in health percent, absorption or death state is sent at most once every 250 ms. A
 * heartbeat is sent every 3 seconds even with no change. The fields hold the values from the last
 * send, and reset restores them to their starting sentinels.
 */
package com.talrarel.pvpcore.network;

import com.talrarel.pvpcore.config.PvPCoreConfig;

import net.minecraft.client.Minecraft;

public final class PvPCoreHealthPublisher {
    private static final long CHANGED_PUBLISH_INTERVAL_MS = 250L;
    private static final long HEARTBEAT_INTERVAL_MS = 3000L;

    /**
     * -1 never equals a rounded percentage of a positive health value, so the first tick counts as
     * changed.
     */
    private int lastHealthPercent = -1;
    private long lastSentAtMs;
    /**
     * NaN makes the absorption difference NaN, and NaN >= 0.01 is false. This field alone
     * therefore never marks the first tick as changed.
     */
    private float lastAbsorption = Float.NaN;
    private boolean lastDead;

    public void tick(Minecraft client, PvPCoreConfig config, PvPCoreNetworkClient networkClient) {
        // Returns early, without touching the stored values, while the player, the world or any
        // argument is missing.
        if (client == null || client.player == null || client.level == null || config == null || networkClient == null) {
            return;
        }
        if (!config.networkEnabled || !config.networkPublishHealth || !networkClient.canPublish()) {
            return;
        }

        float maxHealth = client.player.getMaxHealth();
        // For example, 13 health out of a maximum of 20 gives round(0.65 * 100) = 65. A maximum of
        // 0.01 or less gives 0, which avoids dividing by zero.
        int healthPercent = maxHealth <= 0.01F ? 0 : Math.round((client.player.getHealth() / maxHealth) * 100.0F);
        float absorption = client.player.getAbsorptionAmount();
        boolean dead = !client.player.isAlive();
        long now = System.currentTimeMillis();

        boolean changed = healthPercent != this.lastHealthPercent
                || Math.abs(absorption - this.lastAbsorption) >= 0.01F
                || dead != this.lastDead;
        // With lastSentAtMs at 0, after construction or reset, both interval checks pass
        // immediately.
        boolean changedIntervalReady = now - this.lastSentAtMs >= CHANGED_PUBLISH_INTERVAL_MS;
        boolean heartbeatDue = now - this.lastSentAtMs >= HEARTBEAT_INTERVAL_MS;

        // For example, a change 100 ms after the last send is held back. If health stays at the
        // new value, a later tick at or past 250 ms sends it.
        if ((changed && changedIntervalReady) || heartbeatDue) {
            // The payload is built from the client directly. The fields below only record what the
            // next comparison will use.
            networkClient.publishHealth(PvPCoreNetworkProtocol.buildPublishHealthPayload(client));
            this.lastHealthPercent = healthPercent;
            this.lastAbsorption = absorption;
            this.lastDead = dead;
            this.lastSentAtMs = now;
        }
    }

    public void reset() {
        this.lastHealthPercent = -1;
        this.lastAbsorption = Float.NaN;
        this.lastDead = false;
        this.lastSentAtMs = 0L;
    }
}
