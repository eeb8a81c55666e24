/*
 * Checks when the HUD draws a received position marker. One client runs in this JVM with network
 * auto-connect off and joins a server whose tab list holds Alice and Bob. Each case puts one
 * hand-built marker into the shared network state and searches the rendered HUD lines as text. The
 * client, the config and the language are shared by both tests, so a test that changes the
 * language or the marker toggle sets it back before it ends.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarel.pvpcore.network.PvPCoreRemotePositionState;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When the HUD draws a received marker: its time, dimension, server, the tab list and the toggle. */
class MarkerVisibilityTest {
    @TempDir
    static Path gameDir;
    private static GameClient alice;

    @BeforeAll
    static void start() {
        // With auto-connect off, the network state holds only the markers that hudWith puts there.
        alice = GameClient.here(gameDir, Map.of("networkAutoConnect", false));
        alice.type("join Play.Example.net Alice Bob");
    }

    @AfterAll
    static void stop() {
        alice.close();
    }

    /**
     * Builds one marker at x 0, y 64, z 20 and returns the HUD output joined into one string, so
     * callers can test it with contains.
     */
    private static String hudWith(String username, String kind, String dimension, String server, long untilMs) {
        PvPCoreRemotePositionState marker = new PvPCoreRemotePositionState("id-" + username, username);
        marker.setX(0.0D);
        marker.setY(64.0D);
        marker.setZ(20.0D);
        marker.setMarkerKind(kind);
        marker.setDimension(dimension);
        marker.setServerLabel(server);
        marker.setPanicUntilMs(untilMs);
        // Clearing first means only this marker can be drawn; a marker from an earlier call would
        // otherwise still be on the HUD.
        PvPCoreClient.getNetworkState().clearRemotePositions();
        PvPCoreClient.getNetworkState().putRemotePosition(marker);
        return String.join("\n", alice.output("hud"));
    }

    /**
     * Same as above with the marker kind fixed to PANIC.
     */
    private static String hudWith(String username, String dimension, String server, long untilMs) {
        return hudWith(username, "PANIC", dimension, server, untilMs);
    }

    @Test
    void markerShowsOnlyInTimeSameWorldAndForTabPlayers() {
        long later = System.currentTimeMillis() + 60_000L;
        // The server label has spaces around it and a different case yet still matches, so server
        // labels are compared trimmed and ignoring case; "20m" is the distance label for the
        // marker at z 20.
        String shown = hudWith("Bob", "minecraft:overworld", " play.example.NET ", later);
        assertTrue(shown.contains("text \"HELP\"") && shown.contains("text \"Bob\"") && shown.contains("text \"20m\""), shown);
        // A lowercase name still matches the tab list.
        assertTrue(hudWith("alice", "minecraft:overworld", "play.example.net", later).contains("text \"HELP\""));
        // Zed is not in the tab list, the nether is another dimension and the other host is
        // another server, so none of these three is drawn.
        assertFalse(hudWith("Zed", "minecraft:overworld", "play.example.net", later).contains("HELP"));
        assertFalse(hudWith("Bob", "minecraft:the_nether", "play.example.net", later).contains("HELP"));
        assertFalse(hudWith("Bob", "minecraft:overworld", "other.example.net", later).contains("HELP"));
        // An end time equal to the current clock is already past when the HUD draws, so the marker
        // is hidden.
        assertFalse(hudWith("Bob", "minecraft:overworld", "play.example.net", System.currentTimeMillis()).contains("HELP"));
    }

    @Test
    void markKindAndLanguageChangeTheLabels() {
        long later = System.currentTimeMillis() + 60_000L;
        // A MARK marker is labelled HERE and shows the name in brackets, in place of HELP.
        String mark = hudWith("Bob", "MARK", "minecraft:overworld", "play.example.net", later);
        assertTrue(mark.contains("text \"HERE\"") && mark.contains("text \"[Bob]\""), mark);
        // After switching to Spanish the PANIC label becomes AYUDA; the language goes back to
        // English before the toggle check reads HELP again.
        alice.type("lang es_es");
        assertTrue(hudWith("Bob", "minecraft:overworld", "play.example.net", later).contains("text \"AYUDA\""));
        alice.type("lang en_us");
        // The toggle is static config shared with the other test, so it is switched back on once
        // the hidden case has been checked.
        PvPCoreClient.CONFIG.panicMarkerEnabled = false;
        assertFalse(hudWith("Bob", "minecraft:overworld", "play.example.net", later).contains("HELP"));
        PvPCoreClient.CONFIG.panicMarkerEnabled = true;
    }
}
