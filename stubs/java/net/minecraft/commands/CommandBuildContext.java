// Stand-in for Minecraft's CommandBuildContext: PvPCore only receives it.
package net.minecraft.commands;

/**
 * What command arguments may look up while the tree is built; the stand-in offers nothing.
 */
public interface CommandBuildContext {
}
