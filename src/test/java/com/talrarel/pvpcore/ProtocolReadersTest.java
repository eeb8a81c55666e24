/*
 * Unit checks of the static readers and builders in PvPCoreNetworkProtocol, with no network.
 * Inline JSON goes through parseObject into the readers, and each builder's output string is
 * parsed back so its fields can be checked. No state is shared between the tests.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.talrarel.pvpcore.network.PvPCoreNetworkProtocol;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;
import com.talrarel.pvpcore.network.PvPCoreRemotePositionState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The readers' defaults and clamps, and the builders' normalizing of chat fields. */
class ProtocolReadersTest {
    private static JsonObject json(String raw) {
        return PvPCoreNetworkProtocol.parseObject(raw);
    }

    @Test
    void waypointDurationIsClampedAndAnchoredLocally() {
        long before = System.currentTimeMillis();
        // A duration of 12000 ms is clamped down to 5000 and one of 300 ms is raised to 1000, each
        // added to the local clock; the before and after readings bound that clock, and
        // panic_until is not used when a duration is given.
        PvPCoreRemotePositionState longOne = PvPCoreNetworkProtocol.readRemotePosition(json("{\"duration_ms\":12000,\"panic_until\":1}"));
        PvPCoreRemotePositionState shortOne = PvPCoreNetworkProtocol.readRemotePosition(json("{\"duration_ms\":300}"));
        long after = System.currentTimeMillis();
        assertTrue(longOne.getPanicUntilMs() >= before + 5000 && longOne.getPanicUntilMs() <= after + 5000);
        assertTrue(shortOne.getPanicUntilMs() >= before + 1000 && shortOne.getPanicUntilMs() <= after + 1000);

        // A zero duration makes panic_until an absolute time taken as it is; a missing kind reads
        // as PANIC and a missing username as an empty string.
        PvPCoreRemotePositionState absolute = PvPCoreNetworkProtocol.readRemotePosition(json("{\"duration_ms\":0,\"panic_until\":42,\"updated_at\":7}"));
        assertEquals(42L, absolute.getPanicUntilMs());
        assertEquals(7L, absolute.getUpdatedAtMs());
        assertEquals("PANIC", absolute.getMarkerKind());
        assertEquals("", absolute.getUsername());
    }

    @Test
    void snapshotMembersAndRostersTakeDefaults() {
        // The member 1 is not an object and is skipped; Bob gets the defaults unknown for relation
        // and an empty string for icon.
        JsonObject snapshot = json("{\"members\":[1,{\"username\":\"Bob\",\"online\":true}],"
                + "\"clans\":[{\"id\":\"red\",\"name\":\"Red\",\"members\":[\" Alice \",\"\",\"Bob\"]},{\"id\":\"\",\"name\":\"Solo\"}]}");
        List<PvPCoreRemotePlayerState> players = PvPCoreNetworkProtocol.readRemotePlayers(snapshot);
        assertEquals(1, players.size());
        assertEquals("Bob", players.getFirst().getUsername());
        assertTrue(players.getFirst().isOnline());
        assertEquals("unknown", players.getFirst().getRelation());
        assertEquals("", players.getFirst().getIconId());

        // Each clan is keyed by its id and by its name, in the order red, Red, Solo; members are
        // trimmed and blanks dropped; the clan with an empty id is keyed by name only and has no
        // members.
        Map<String, List<String>> rosters = PvPCoreNetworkProtocol.readClanRosters(snapshot);
        assertEquals(List.of("red", "Red", "Solo"), List.copyOf(rosters.keySet()));
        assertEquals(List.of("Alice", "Bob"), rosters.get("red"));
        // The id and the name point to the same list object, so a change made through one key
        // shows under the other.
        assertSame(rosters.get("red"), rosters.get("Red"));
        assertTrue(rosters.get("Solo").isEmpty());
        // A missing timestamp key reads as -1.
        assertEquals(-1L, PvPCoreNetworkProtocol.readTimestamp(snapshot, "t"));
    }

    @Test
    void presenceAndHealthUpdateOneRemotePlayer() {
        PvPCoreNetworkState state = new PvPCoreNetworkState();
        // Presence marks the player offline, then a health update for the same player_id brings
        // him online; the lookup ignores case and both updates land on one entry.
        PvPCoreNetworkProtocol.applyRemotePresence(json("{\"player_id\":\"p1\",\"username\":\"Bob\",\"online\":false,\"clan_id\":\"red\"}"), state);
        PvPCoreNetworkProtocol.applyRemoteHealth(json("{\"player_id\":\"p1\",\"username\":\"Bob\",\"health_percent\":35}"), state);
        PvPCoreRemotePlayerState bob = state.findRemotePlayerByUsername("BOB");
        assertTrue(bob.isOnline());
        assertEquals(35, bob.getHealthPercent());
        assertEquals(1, state.getRemotePlayers().size());
        assertEquals(1, state.getConnectedMemberCount());
    }

    @Test
    void chatPayloadNormalizesVoiceAndDiscordName() {
        // A null channel becomes PUBLIC, a leading @ is dropped and the Discord name lowercased,
        // and the voice is trimmed and lowercased.
        JsonObject good = json(PvPCoreNetworkProtocol.buildChatPayload(null, "hi", null, "@Foo.Bar", true, " Nova "));
        assertEquals("PUBLIC", good.get("channel").getAsString());
        assertEquals("foo.bar", good.get("discord_username").getAsString());
        assertEquals("nova", good.get("tts_voice").getAsString());
        // A Discord name with a space becomes an empty string, and an unknown voice falls back to
        // alvaro.
        JsonObject bad = json(PvPCoreNetworkProtocol.buildChatPayload("CLAN", "hi", "t", "x y", false, "en-us"));
        assertEquals("", bad.get("discord_username").getAsString());
        assertEquals("alvaro", bad.get("tts_voice").getAsString());
        // Null minutes leaves the minutes key out of the mute payload.
        assertFalse(json(PvPCoreNetworkProtocol.buildAdminMutePayload("a", "Bob", null, "r", true)).has("minutes"));
    }
}
