/*
 * Keeps the client's personal relation lists and resolves any player's relation from them. The
 * lists are named friends and enemies, allied and enemy clans, and the current portal clan's
 * online allies. Every comparison runs through normalize, so names match regardless of case or
 * surrounding spaces, while addName stores the trimmed spelling as given. relationFor checks
 * personal enemies first, then personal or portal allies, then the clan lists, and only then the
 * relation the network reported. importClan and syncPortalAllies fill the lists from network
 * state, and the public fields are what PvPCoreRelationsIO writes to and reads from JSON.
 */
package com.talrarel.pvpcore.relations;

import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PvPCoreRelations {
    public List<String> friends = new ArrayList<>();
    public List<String> enemies = new ArrayList<>();
    public List<String> allyClans = new ArrayList<>();
    public List<String> enemyClans = new ArrayList<>();
    /**
     * syncPortalAllies replaces this list as a whole rather than editing it in place, and it never
     * holds the local user.
     */
    public List<String> portalAllies = new ArrayList<>();
    public String portalClanId = "";
    public String portalClanName = "";

    /**
     * A personal enemy entry beats every ally source, and personal entries beat clan entries; e.g.
     * a player who is in friends and also in an enemy clan resolves to "ally".
     */
    public String relationFor(String username, PvPCoreRemotePlayerState remotePlayer) {
        String normalizedUsername = normalize(username);
        if (contains(enemies, normalizedUsername)) {
            return "enemy";
        }
        if (contains(friends, normalizedUsername) || contains(portalAllies, normalizedUsername)) {
            return "ally";
        }

        // With no remote state both clan keys are "", and contains treats a blank key as no match,
        // so the clan lists are effectively skipped.
        String clanId = remotePlayer == null ? "" : normalize(remotePlayer.getClanId());
        String clanName = remotePlayer == null ? "" : normalize(remotePlayer.getClanName());
        if (contains(enemyClans, clanId) || contains(enemyClans, clanName)) {
            return "enemy";
        }
        if (contains(allyClans, clanId) || contains(allyClans, clanName)) {
            return "ally";
        }

        // The network's relation string is returned as it is, without being normalized.
        if (remotePlayer != null && remotePlayer.getRelation() != null && !remotePlayer.getRelation().isBlank()) {
            return remotePlayer.getRelation();
        }
        return "unknown";
    }

    /**
     * Puts a clan's members into enemies when relation is "enemy" and into friends for any other
     * value, and returns how many names were newly added. Members come from the clan roster; only
     * when the roster is empty does it fall back to online players whose clan id or name matches.
     */
    public int importClan(String clanName, String relation, PvPCoreNetworkState networkState) {
        if (networkState == null || clanName == null || clanName.isBlank()) {
            return 0;
        }

        String normalizedClan = normalize(clanName);
        int imported = 0;

        List<String> rosterNames = networkState.getClanRoster(clanName);
        for (String name : rosterNames) {
            if (name == null || name.isBlank()) {
                continue;
            }

            // Removing the name from the opposite list first keeps it from sitting in both friends
            // and enemies.
            List<String> oppositeList = "enemy".equals(relation) ? friends : enemies;
            removeName(oppositeList, name);

            boolean added = "enemy".equals(relation)
                    ? addName(enemies, name)
                    : addName(friends, name);
            // Duplicates don't count: for roster ["Ann", "ann ", " Bob"] with "enemy" and empty
            // lists the result is 2, with "Ann" and "Bob" stored.
            if (added) {
                imported++;
            }
        }

        if (!rosterNames.isEmpty()) {
            return imported;
        }

        for (PvPCoreRemotePlayerState remotePlayer : networkState.getRemotePlayers()) {
            if (remotePlayer == null) {
                continue;
            }

            // Either the clan id or the clan name may match the given clan, and both sides are
            // compared in normalized form.
            boolean sameClan = normalize(remotePlayer.getClanId()).equals(normalizedClan)
                    || normalize(remotePlayer.getClanName()).equals(normalizedClan);
            if (!sameClan || remotePlayer.getUsername().isBlank()) {
                continue;
            }

            if ("enemy".equals(relation)) {
                removeName(friends, remotePlayer.getUsername());
                if (addName(enemies, remotePlayer.getUsername())) {
                    imported++;
                }
            } else {
                removeName(enemies, remotePlayer.getUsername());
                if (addName(friends, remotePlayer.getUsername())) {
                    imported++;
                }
            }
        }
        return imported;
    }

    /**
     * Appends the trimmed name unless it is blank or already present ignoring case; e.g. " Steve "
     * is stored as "Steve", and a later "steve" returns false.
     */
    public boolean addName(List<String> target, String username) {
        String normalizedUsername = normalize(username);
        if (normalizedUsername.isBlank() || contains(target, normalizedUsername)) {
            return false;
        }

        target.add(username.trim());
        return true;
    }

    public boolean removeName(List<String> target, String username) {
        if (target == null) {
            return false;
        }

        String normalizedUsername = normalize(username);
        // Removes every case-insensitive match, not only the first, and reports whether any was
        // removed.
        return target.removeIf(name -> normalize(name).equals(normalizedUsername));
    }

    /**
     * Rebuilds the portal ally list from the online names, dropping blanks, duplicates and the
     * local user. It returns true only when the clan id, clan name or ordered ally list differs
     * from what is stored, and it writes the fields only in that case.
     */
    public boolean syncPortalAllies(String clanId, String clanName, List<String> onlineAllies, String localUsername) {
        List<String> nextAllies = new ArrayList<>();
        if (onlineAllies != null) {
            for (String username : onlineAllies) {
                if (username == null || username.isBlank() || normalize(username).equals(normalize(localUsername))) {
                    continue;
                }

                addName(nextAllies, username);
            }
        }

        String nextClanId = clanId == null ? "" : clanId.trim();
        String nextClanName = clanName == null ? "" : clanName.trim();
        // Only normalized forms are compared, so a change in case or spacing alone returns false
        // and keeps the stored spellings.
        boolean changed = !normalize(portalClanId).equals(normalize(nextClanId))
                || !normalize(portalClanName).equals(normalize(nextClanName))
                || !sameNames(portalAllies, nextAllies);

        if (!changed) {
            return false;
        }

        portalClanId = nextClanId;
        portalClanName = nextClanName;
        portalAllies = nextAllies;
        return true;
    }

    /**
     * Builds a new list of friends plus portal allies without duplicates, then drops anyone also
     * in enemies, so enemy status wins here just as in relationFor.
     */
    public List<String> allFriends() {
        List<String> all = new ArrayList<>();
        addNames(all, friends);
        addNames(all, portalAllies);
        all.removeIf(name -> contains(enemies, normalize(name)));
        return all;
    }

    public static String normalize(String value) {
        // Locale.ROOT makes lowercasing behave the same under every system locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Expects an already normalized value; a blank value never matches, which stops empty clan ids
     * or names from matching anything.
     */
    private static boolean contains(List<String> list, String normalizedValue) {
        if (list == null || normalizedValue == null || normalizedValue.isBlank()) {
            return false;
        }

        for (String value : list) {
            if (normalize(value).equals(normalizedValue)) {
                return true;
            }
        }
        return false;
    }

    private void addNames(List<String> target, List<String> source) {
        if (source == null) {
            return;
        }

        for (String username : source) {
            addName(target, username);
        }
    }

    private static boolean sameNames(List<String> first, List<String> second) {
        // Order matters, so ["a","b"] and ["b","a"] differ. When either list is null or the sizes
        // differ, the result is true only for a null stored list against an empty new one.
        if (first == null || second == null || first.size() != second.size()) {
            return first == null && second != null && second.isEmpty();
        }

        for (int index = 0; index < first.size(); index++) {
            if (!normalize(first.get(index)).equals(normalize(second.get(index)))) {
                return false;
            }
        }
        return true;
    }
}
