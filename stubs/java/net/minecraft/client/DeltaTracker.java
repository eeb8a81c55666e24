// Stand-in for Minecraft's DeltaTracker: PvPCore only receives it.
package net.minecraft.client;

/**
 * Frame timing handed to HUD layers; nothing in the stand-in reads it.
 */
public interface DeltaTracker {
}
