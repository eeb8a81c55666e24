/*
 * Holds the player's friend and enemy names, ally and enemy clans, and the portal clan's member
 * list, and answers which relation a player has. Lookups and removals compare names after trimming
 * and lowercasing, but stored names keep their original case. The command handlers mutate these
 * lists directly and LocalDataIO serializes the public fields as they are.
 */
package com.talrarel.pvpcore.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Relations {
    public List<String> friends = new ArrayList<String>();
    public List<String> enemies = new ArrayList<String>();
    public List<String> allyClans = new ArrayList<String>();
    public List<String> enemyClans = new ArrayList<String>();
    public List<String> portalAllies = new ArrayList<String>();
    public String portalClanId = "";
    public String portalClanName = "";

    /**
     * Earlier checks win. A personal enemy beats a friend or portal ally, which beats an enemy
     * clan, which beats an ally clan. For example, a player in enemies whose clan is in allyClans
     * gets "enemy". Otherwise the server's value is lowercased, or "unknown" if it is blank.
     */
    public String relationFor(String username, String clanId, String clanName, String serverRelation) {
        if (contains(enemies, username)) return "enemy";
        if (contains(friends, username) || contains(portalAllies, username)) return "ally";
        if (contains(enemyClans, clanId) || contains(enemyClans, clanName)) return "enemy";
        if (contains(allyClans, clanId) || contains(allyClans, clanName)) return "ally";
        return blank(serverRelation) ? "unknown" : serverRelation.toLowerCase(Locale.ROOT);
    }

    /**
     * Removing from enemies first keeps the two lists exclusive. Only the add result is returned,
     * so moving someone over from enemies returns true and re-adding an existing friend returns
     * false.
     */
    public boolean addFriend(String name) {
        remove(enemies, name);
        return add(friends, name);
    }

    public boolean addEnemy(String name) {
        remove(friends, name);
        return add(enemies, name);
    }

    public boolean add(List<String> list, String value) {
        // Blank values and case-insensitive duplicates are rejected. The stored value is trimmed
        // but keeps its case.
        if (blank(value) || contains(list, value)) return false;
        list.add(value.trim());
        return true;
    }

    public boolean remove(List<String> list, String value) {
        String target = normalize(value);
        // Scans from the end and stops at the first hit, so only the last matching entry is
        // removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (normalize(list.get(i)).equals(target)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    public boolean contains(List<String> list, String value) {
        String target = normalize(value);
        // An empty or null name never matches anything, and a null list counts as holding nothing.
        if (target.isEmpty() || list == null) return false;
        for (String item : list) if (normalize(item).equals(target)) return true;
        return false;
    }

    public boolean syncPortalAllies(String clanId, String clanName, List<String> roster, String localUsername) {
        List<String> next = new ArrayList<String>();
        if (roster != null) {
            for (String member : roster) {
                // The local player and blank names are left out, and add drops duplicates, so the
                // new list holds each other member once.
                if (!blank(member) && !normalize(member).equals(normalize(localUsername))) add(next, member);
            }
        }
        String nextClanId = clanId == null ? "" : clanId.trim();
        String nextClanName = clanName == null ? "" : clanName.trim();
        // Id and name are compared case-insensitively, and the member list in order. Fields are
        // replaced only on a real difference, so the return value tells the caller whether
        // anything changed.
        boolean changed = !normalize(portalClanId).equals(normalize(nextClanId))
            || !normalize(portalClanName).equals(normalize(nextClanName))
            || !sameNames(portalAllies, next);
        if (changed) {
            portalClanId = nextClanId;
            portalClanName = nextClanName;
            portalAllies = next;
        }
        return changed;
    }

    public List<String> allFriends() {
        List<String> combined = new ArrayList<String>();
        addNames(combined, friends);
        addNames(combined, portalAllies);
        // Walking backwards keeps the indices still to be visited valid while removing names that
        // are also enemies.
        for (int i = combined.size() - 1; i >= 0; i--) {
            if (contains(enemies, combined.get(i))) combined.remove(i);
        }
        return combined;
    }

    private void addNames(List<String> target, List<String> source) {
        if (source == null) return;
        for (String name : source) add(target, name);
    }

    private static boolean sameNames(List<String> left, List<String> right) {
        // When either list is null or the sizes differ, the result is true only if left is null
        // and right is empty, so two nulls compare unequal.
        if (left == null || right == null || left.size() != right.size()) {
            return left == null && right != null && right.isEmpty();
        }
        for (int i = 0; i < left.size(); i++) {
            // Comparison is by position, so ["Bob"] equals ["bob"] but ["A","B"] does not equal
            // ["B","A"].
            if (!normalize(left.get(i)).equals(normalize(right.get(i)))) return false;
        }
        return true;
    }

    public static String normalize(String value) {
        // null becomes "", which contains treats as matching nothing.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
