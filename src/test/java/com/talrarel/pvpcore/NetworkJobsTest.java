/*
 * Checks the features that go through the backend, end to end. A local server is built with an
 * admin token and one token for each of two clans. Bob and Carl run as separate processes with
 * their own game directories, and Alice runs in this JVM, so her PvPCoreClient state can be read
 * directly. Setup must run in order: Bob and Carl join first, then Alice connects, and setup waits
 * until Bob appears in the red roster. The tests share one live session and drive it by typing
 * lines and waiting for text, so each test puts back the channel and the ignore entries it
 * changes.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The jobs that cross the backend: Alice (admin, clan red) plays in this JVM, Bob (red) and Carl
 * (blue) at stand-in clients of their own, all on the stand-in server.
 */
class NetworkJobsTest {
    @TempDir
    static Path dirs;
    private static StandInServer server;
    private static GameClient alice;
    private static GameClient bob;
    private static GameClient carl;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(0, "adm", Map.of(
                "red-token", new StandInServer.Clan("red", "Red"),
                "blue-token", new StandInServer.Clan("blue", "Blue")));
        server.startAndWait();
        // Port 0 is passed to the constructor, so the URL uses the port that getPort reports after
        // startup.
        String url = "ws://127.0.0.1:" + server.getPort();
        // Bob and Carl get the red and blue clan tokens, which put them in different clans.
        bob = GameClient.process(dirs.resolve("bob"), Map.of("networkServerUrl", url, "clanToken", "red-token"));
        carl = GameClient.process(dirs.resolve("carl"), Map.of("networkServerUrl", url, "clanToken", "blue-token"));
        bob.type("join 127.0.0.1 Bob Alice Carl");
        carl.type("join 127.0.0.1 Carl Alice Bob");
        bob.await("[world] joined");
        carl.await("[world] joined");
        Thread.sleep(1000L);
        // Alice gets the admin token the server was built with, which mute and broadcast need
        // later; her watched ids include Zed, who never joins.
        alice = GameClient.here(dirs.resolve("alice"), Map.of("networkServerUrl", url, "clanToken", "red-token",
                "adminToken", "adm", "networkWatchedPlayerIds", List.of("Alice", "Bob", "Zed")));
        alice.type("join 127.0.0.1 Alice Bob Carl");
        // until polls the condition; later tests rely on the red roster, so setup waits for it.
        GameClient.until(() -> state().getClanRoster("red").contains("Bob"), "Bob in the red roster");
    }

    @AfterAll
    static void stop() {
        alice.close();
        bob.close();
        carl.close();
        server.stop();
    }

    private static PvPCoreNetworkState state() {
        return PvPCoreClient.getNetworkState();
    }

    @Test
    void portalAlliesAndClanImportFollowTheRoster() {
        // Bob shares Alice's clan, so he turns up as a portal ally and is listed as a friend
        // without being added by hand.
        GameClient.until(() -> PvPCoreClient.getRelations().portalAllies.contains("Bob"), "Bob as portal ally");
        alice.type("/pvpcore friends");
        alice.await("Friends: Bob");
        // Marking her own clan as an enemy imports its members as enemies, so Bob leaves the
        // friends list.
        alice.type("/pvpcore clan enemy add Red");
        alice.await("Clan Red marked as enemy. Imported");
        alice.type("/pvpcore friends");
        alice.await("No friends saved.");
        // The clan is removed by its lowercase id, and removing it also takes Bob out of the
        // enemies, so he is shown as a friend again.
        alice.type("/pvpcore clan enemy remove red");
        alice.await("Clan red removed from enemies.");
        assertFalse(PvPCoreClient.getRelations().enemies.contains("Bob"));
        alice.type("/pvpcore friends");
        alice.await("Friends: Bob");
    }

    @Test
    void chatGoesByChannelAndIgnoreHidesASender() {
        alice.type("/pvpcore channel PUBLIC");
        alice.type("hello everyone");
        // The PUBLIC channel reaches both clans; the bracketed tag is the sender's clan.
        bob.await("[PvPCore] [Red] Alice: hello everyone");
        carl.await("[PvPCore] [Red] Alice: hello everyone");
        alice.type("/pvpcore channel CLAN");
        alice.type("/pvpcore chat red only");
        bob.await("[PvPCore] [Red] Alice: red only");
        bob.type("/pvpcore chat from bob");
        alice.await("[PvPCore] [Red] Bob: from bob");
        // Carl's lines are read up to Bob's later message, which proves the CLAN message "red
        // only" never reached the blue clan before it.
        List<String> carlSaw = carl.readUntil("Bob: from bob");
        assertTrue(carlSaw.stream().noneMatch(line -> line.contains("red only")), carlSaw.toString());

        alice.type("/pvpcore ignore Bob");
        bob.type("/pvpcore chat quiet please");
        // Carl waits for Bob's message, so it was sent before Carl's "after"; Alice's lines up to
        // Carl's message must not contain it.
        carl.await("Bob: quiet please");
        carl.type("/pvpcore chat after");
        List<String> aliceSaw = alice.readUntil("Carl: after");
        assertTrue(aliceSaw.stream().noneMatch(line -> line.contains("quiet please")), aliceSaw.toString());
        // Undoes the ignore and the channel change so the later tests start from the PUBLIC
        // channel.
        alice.type("/pvpcore unignore Bob");
        alice.type("/pvpcore channel PUBLIC");
    }

    @Test
    void adminMutesUnmutesAndBroadcasts() {
        // The expected mute notices are in Spanish and must match exactly; both the other clan
        // member and the muted player receive them.
        alice.type("/pvpcore mute Carl spam");
        bob.await("Carl fue muteado por tiempo indefinido. Razón: spam");
        carl.await("Carl fue muteado por tiempo indefinido. Razón: spam");
        // The muted message is refused with the reason; Bob's read further down confirms it never
        // reached him.
        carl.type("/pvpcore chat let me talk");
        carl.await("Estás muteado Razón: spam");
        // A timed mute of 10 minutes replaces the indefinite one before the unmute lifts it.
        alice.type("/pvpcore tempmute Carl 10 again");
        bob.await("Carl fue muteado por 10 minutos. Razón: again");
        alice.type("/pvpcore unmute Carl");
        bob.await("Carl fue desmuteado.");
        carl.await("Carl fue desmuteado.");
        carl.type("/pvpcore chat free now");
        List<String> bobSaw = bob.readUntil("Carl: free now");
        assertTrue(bobSaw.stream().noneMatch(line -> line.contains("let me talk")), bobSaw.toString());
        alice.type("/pvpcore broadcast server restart");
        carl.await("BROADCAST server restart");
        // Bob has no admin token, so his broadcast is rejected.
        bob.type("/pvpcore broadcast not mine");
        bob.await("ALL chat needs a valid admin token.");
    }

    @Test
    void reconnectComesBackWithLatencyAndFooter() {
        // A latency of -1 means none has been measured yet; the reconnect resets it to -1 as soon
        // as the command is typed.
        GameClient.until(() -> state().getLastLatencyMs() >= 0, "a latency");
        alice.type("/pvpcore reconnect");
        assertEquals(-1L, state().getLastLatencyMs());
        GameClient.until(() -> state().isRegistered() && state().getLastLatencyMs() >= 0, "the new session");
        alice.type("key I");
        String screen = String.join("\n", alice.output("screen"));
        // The screen is closed before the asserts run, so a failing assert does not leave it open
        // for later tests.
        alice.type("esc");
        assertTrue(screen.contains("Status: Online"), screen);
        assertTrue(screen.matches("(?s).*Latency: \\d+ms.*"), screen);
        assertTrue(screen.contains("Members online: 2"), screen);
    }

    @Test
    void panicAndMapMarkShowOnClanMatesHud() {
        // Key V sends a panic: Alice's chat shows the HELP line, Bob in the same clan gets the
        // marker with a distance label, and Carl in the other clan does not.
        alice.type("key V");
        alice.await("Alice: (!) HELP (!)");
        GameClient.until(() -> String.join("\n", bob.output("hud")).contains("text \"HELP\""), "HELP on Bob's HUD");
        String bobHud = String.join("\n", bob.output("hud"));
        assertTrue(bobHud.contains("text \"Alice\"") && bobHud.matches("(?s).*text \"\\d+m\".*"), bobHud);
        assertFalse(String.join("\n", carl.output("hud")).contains("HELP"));
        // Key X while looking at Bob sends a MARK, which Bob's HUD shows as HERE with Alice's name
        // in brackets.
        alice.type("look Bob");
        alice.type("key X");
        GameClient.until(() -> String.join("\n", bob.output("hud")).contains("text \"[Alice]\""), "Alice's mark on Bob's HUD");
        assertTrue(String.join("\n", bob.output("hud")).contains("text \"HERE\""));
    }

    @Test
    void healthIsPublishedToTheClanAndShownOnTheTeamHud() throws Exception {
        // A health of 7 is published as 35 percent, that is 7 out of 20.
        bob.type("health 7");
        GameClient.until(() -> {
            PvPCoreRemotePlayerState player = state().findRemotePlayerByUsername("bob");
            return player != null && player.getHealthPercent() == 35;
        }, "Bob's health at 35%");
        // Bob's head image must be cached as a PNG in Alice's config before the HUD can refer to
        // it as a network image.
        GameClient.until(() -> Files.exists(dirs.resolve("alice/config/pvpcore-icon-cache/flat2_bob.png")), "Bob's head on disk");
        String hud = String.join("\n", alice.output("hud"));
        assertTrue(hud.contains("image pvpcore:network/flat2_bob"), hud);
        assertTrue(hud.contains("text \"Bob\"") && hud.contains("text \"ZE\""), hud);
    }
}
