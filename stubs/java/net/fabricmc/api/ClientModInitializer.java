// Stand-in for Fabric Loader's ClientModInitializer: only what PvPCore and the stand-in client call.
package net.fabricmc.api;

/**
 * A mod's "client" entrypoint, run once when the client starts.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
