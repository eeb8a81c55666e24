// Stand-in for Fabric API's FabricClientCommandSource: PvPCore only names it.
package net.fabricmc.fabric.api.client.command.v2;

/**
 * Who runs a client command; PvPCore's commands read nothing from it.
 */
public interface FabricClientCommandSource {
}
