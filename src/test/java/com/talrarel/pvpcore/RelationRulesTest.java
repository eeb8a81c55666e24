/*
 * Unit checks of PvPCoreRelations and PvPCoreIgnored on their plain lists, with no client running.
 * Each test builds fresh objects, so nothing carries over between tests.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarel.pvpcore.ignore.PvPCoreIgnored;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;
import com.talrarel.pvpcore.relations.PvPCoreRelations;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Relation precedence, clan import, portal allies and name matching. */
class RelationRulesTest {
    /**
     * Builds a remote player with the relation the server would report for it.
     */
    private static PvPCoreRemotePlayerState remote(String name, String clanId, String relation) {
        PvPCoreRemotePlayerState player = new PvPCoreRemotePlayerState("id-" + name, name);
        player.setClanId(clanId);
        player.setRelation(relation);
        return player;
    }

    @Test
    void enemyBeatsFriendAndPersonalBeatsClanBeatsRemote() {
        PvPCoreRelations relations = new PvPCoreRelations();
        relations.friends.add("Bob");
        relations.enemies.add(" bob ");
        relations.portalAllies.add("Carl");
        relations.allyClans.add("Red");
        relations.enemyClans.add("blue");
        // Bob is in both friends and enemies, and the enemy entry wins even with spaces around it
        // and a different case.
        assertEquals("enemy", relations.relationFor("BOB", null));
        // A portal ally is an ally even though his clan is marked enemy and the server reports
        // enemy.
        assertEquals("ally", relations.relationFor("carl", remote("carl", "blue", "enemy")));
        // A clan match ignores case and beats the server's relation; with no personal or clan
        // entry, the server's relation comes back unchanged, case included.
        assertEquals("enemy", relations.relationFor("Dan", remote("Dan", "BLUE", "ally")));
        assertEquals("ally", relations.relationFor("Eve", remote("Eve", "red", "enemy")));
        assertEquals("Neutral", relations.relationFor("Fay", remote("Fay", "green", "Neutral")));
        // With no personal entry and no remote player, the result is unknown.
        assertEquals("unknown", relations.relationFor("Gus", null));
    }

    @Test
    void clanImportUsesTheRosterElseOnlineClanMembers() {
        PvPCoreNetworkState state = new PvPCoreNetworkState();
        state.upsertRemotePlayer("p1", "Ann", true, 100, "", "red", "Red", "unknown");
        state.upsertRemotePlayer("p2", "Ben", true, 100, "", "blue", "Blue", "unknown");
        PvPCoreRelations relations = new PvPCoreRelations();
        relations.enemies.add("ann");

        // No roster for Red: the online members whose clan id or name matches are imported.
        assertEquals(1, relations.importClan("RED", "ally", state));
        assertEquals(List.of("Ann"), relations.friends);
        assertTrue(relations.enemies.isEmpty());

        // Once a roster exists it is used in place of the online players, and its blank entry is
        // skipped; importing Cid as an enemy takes him out of friends, so 2 are counted.
        state.setClanRosters(Map.of("blue", List.of("Ben", "Cid", "")));
        relations.friends.add("Cid");
        assertEquals(2, relations.importClan("Blue", "enemy", state));
        assertEquals(List.of("Ben", "Cid"), relations.enemies);
        assertEquals(List.of("Ann"), relations.friends);
        // A null network state imports nothing and returns 0.
        assertEquals(0, relations.importClan("Blue", "enemy", null));
    }

    @Test
    void portalAlliesSkipSelfAndDuplicatesAndReportChange() {
        PvPCoreRelations relations = new PvPCoreRelations();
        // The own name is skipped ignoring case, the duplicate ANN is dropped and Ben is trimmed;
        // true means the list changed.
        assertTrue(relations.syncPortalAllies("red", "Red", List.of("Me", "Ann", "ANN", " Ben "), "me"));
        assertEquals(List.of("Ann", "Ben"), relations.portalAllies);
        // The same clan (trimmed, other case) with the same names changes nothing, so false is
        // returned.
        assertFalse(relations.syncPortalAllies(" RED ", "red", List.of("ann", "ben"), "me"));
        relations.friends.add("Cid");
        relations.enemies.add("ben");
        // allFriends lists friends first and then portal allies, leaving out anyone who is an
        // enemy, so Ben is dropped.
        assertEquals(List.of("Cid", "Ann"), relations.allFriends());
    }

    @Test
    void namesMatchTrimmedIgnoringCase() {
        PvPCoreRelations relations = new PvPCoreRelations();
        // addName trims the name, refuses one already present ignoring case and refuses a blank
        // one; removeName matches the same way.
        assertTrue(relations.addName(relations.friends, "  Bob "));
        assertFalse(relations.addName(relations.friends, "BOB"));
        assertFalse(relations.addName(relations.friends, " "));
        assertEquals(List.of("Bob"), relations.friends);
        assertTrue(relations.removeName(relations.friends, "bob "));

        // The ignore list follows the same rules: trimmed, matched ignoring case, blank refused.
        PvPCoreIgnored ignored = new PvPCoreIgnored();
        assertTrue(ignored.add(" Troll "));
        assertFalse(ignored.add("troll"));
        assertFalse(ignored.add(""));
        assertTrue(ignored.contains("TROLL"));
        assertTrue(ignored.remove(" troll"));
        assertFalse(ignored.contains("Troll"));
    }
}
