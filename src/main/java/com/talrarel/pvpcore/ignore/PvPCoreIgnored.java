/*
 * Keeps a list of ignored usernames and matches them case-insensitively after trimming. add
 * refuses blank names and names already present, remove drops every matching entry, and contains
 * reports membership. The public list is the state that Gson writes and reads.
 */
package com.talrarel.pvpcore.ignore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PvPCoreIgnored {
    public List<String> ignored = new ArrayList<>();

    public boolean add(String username) {
        String normalized = normalize(username);
        // Null, empty and all-space names normalize to blank and are refused. Duplicates are
        // detected by normalized comparison, so "Steve" blocks a later " steve ".
        if (normalized.isBlank() || contains(username)) {
            return false;
        }
        // The entry is stored trimmed but keeps its original case. Every comparison normalizes
        // again.
        ignored.add(username.trim());
        return true;
    }

    public boolean remove(String username) {
        String normalized = normalize(username);
        // removeIf deletes every entry that normalizes to the same value, not just the first one.
        // It returns true if at least one entry was removed.
        return ignored.removeIf(value -> normalize(value).equals(normalized));
    }

    public boolean contains(String username) {
        String normalized = normalize(username);
        if (normalized.isBlank()) {
            return false;
        }
        for (String value : ignored) {
            if (normalize(value).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
