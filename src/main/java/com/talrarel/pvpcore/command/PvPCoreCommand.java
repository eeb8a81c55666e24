/*
 * Runs the /pvpcore client command. The execute method lowercases the first argument and hands it
 * to one private handler per subcommand; empty or unknown input shows the help text. Relation
 * handlers change the shared Relations object from PvPCore and write it back through LocalDataIO
 * right after each change. Channel changes go into the config and are followed by saveAndReauth.
 * Mute, unmute, broadcast and chat are forwarded to the mod's socket, and a false result from the
 * admin calls is reported as a missing admin token.
 */
package com.talrarel.pvpcore.command;

import com.talrarel.pvpcore.PvPCore;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.data.LocalDataIO;
import com.talrarel.pvpcore.data.Relations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;

public final class PvPCoreCommand extends CommandBase {
    @Override public String func_71517_b() { return "pvpcore"; }
    @Override public String func_71518_a(ICommandSender sender) { return "/pvpcore help"; }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_71519_b(ICommandSender sender) { return true; }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        PvPCore mod = PvPCore.instance();
        // With no mod instance there is nowhere to send a reply, so the command does nothing.
        if (mod == null) return;
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            help(mod);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("reconnect".equals(sub)) { mod.reconnect(); return; }
        if ("channel".equals(sub)) { channel(mod, args); return; }
        if ("friends".equals(sub)) { list(mod, true); return; }
        if ("enemies".equals(sub)) { list(mod, false); return; }
        if ("purge".equals(sub)) { purge(mod); return; }
        if ("friend".equals(sub) || "ally".equals(sub)) { relation(mod, args, true); return; }
        if ("enemy".equals(sub)) { relation(mod, args, false); return; }
        if ("clan".equals(sub)) { clan(mod, args); return; }
        if ("ignore".equals(sub) || "unignore".equals(sub)) { ignore(mod, args, "ignore".equals(sub)); return; }
        if ("tempmute".equals(sub)) { tempMute(mod, args); return; }
        if ("mute".equals(sub)) { mute(mod, args); return; }
        if ("unmute".equals(sub)) { unmute(mod, args); return; }
        if ("broadcast".equals(sub)) { broadcast(mod, args); return; }
        if ("chat".equals(sub)) { sendChat(mod, args); return; }
        help(mod);
    }

    private void channel(PvPCore mod, String[] args) {
        if (args.length < 2) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore channel GLOBAL|PUBLIC|CLAN|ALL");
            return;
        }
        // Uppercased before validation, so "clan" becomes "CLAN" and is accepted.
        String channel = args[1].toUpperCase(Locale.ROOT);
        if (!Arrays.asList("GLOBAL", "PUBLIC", "CLAN", "ALL").contains(channel)) {
            mod.chat(EnumChatFormatting.RED + "Invalid channel.");
            return;
        }
        PvPCoreConfig config = PvPCore.config();
        // ALL is the only channel that needs an admin token. The check runs before the config is
        // touched, so a refusal leaves the current channel as it was.
        if ("ALL".equals(channel) && blank(config.adminToken)) {
            mod.chat(EnumChatFormatting.RED + "ALL requires an admin token.");
            return;
        }
        config.chatChannel = channel;
        // Picking any channel also turns chat back on, which sendChat checks before sending.
        config.chatDisabled = false;
        mod.saveAndReauth();
        mod.chat(EnumChatFormatting.GRAY + "Chat channel: " + channelColor(channel) + EnumChatFormatting.BOLD + channel);
    }

    private void relation(PvPCore mod, String[] args, boolean friend) {
        if (args.length < 3) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore " + (friend ? "friend" : "enemy") + " add|remove NAME");
            return;
        }
        boolean add = "add".equalsIgnoreCase(args[1]);
        boolean remove = "remove".equalsIgnoreCase(args[1]);
        if (!add && !remove) {
            mod.chat(EnumChatFormatting.RED + "Use add or remove.");
            return;
        }
        Relations data = mod.relations();
        // Adding goes through addFriend or addEnemy, which first remove the name from the other
        // list. Removing only affects the list for this command's kind.
        boolean changed = add ? (friend ? data.addFriend(args[2]) : data.addEnemy(args[2]))
            : data.remove(friend ? data.friends : data.enemies, args[2]);
        // Saved even when nothing changed. In that case the reply gets " No change." appended, for
        // example "Bob added. No change." when Bob is already a friend.
        LocalDataIO.saveRelations(data);
        mod.chat((friend ? EnumChatFormatting.GREEN : EnumChatFormatting.RED)
            + args[2] + (add ? " added." : " removed.") + (changed ? "" : " No change."));
    }

    private void clan(PvPCore mod, String[] args) {
        if (args.length < 4) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore clan ally|enemy add|remove CLAN");
            return;
        }
        boolean ally = "ally".equalsIgnoreCase(args[1]);
        boolean enemy = "enemy".equalsIgnoreCase(args[1]);
        boolean add = "add".equalsIgnoreCase(args[2]);
        boolean remove = "remove".equalsIgnoreCase(args[2]);
        if ((!ally && !enemy) || (!add && !remove)) {
            mod.chat(EnumChatFormatting.RED + "Invalid clan relation command.");
            return;
        }
        Relations data = mod.relations();
        List<String> target = ally ? data.allyClans : data.enemyClans;
        List<String> opposite = ally ? data.enemyClans : data.allyClans;
        int imported = 0;
        if (add) {
            // The clan is dropped from the opposite list first, so one clan is never both ally and
            // enemy. The boolean from adding to the target list is not used.
            data.remove(opposite, args[3]);
            data.add(target, args[3]);
            // Each roster member becomes a friend or an enemy. Only entries that actually changed
            // are counted, so members already in the right list add nothing to the imported
            // number.
            for (String username : mod.state().roster(args[3])) {
                boolean changed = ally ? data.addFriend(username) : data.addEnemy(username);
                if (changed) imported++;
            }
        } else {
            // Removing a clan leaves the members imported earlier in the friend or enemy lists.
            data.remove(target, args[3]);
        }
        LocalDataIO.saveRelations(data);
        mod.chat((ally ? EnumChatFormatting.GREEN : EnumChatFormatting.RED) + "Clan " + args[3]
            + (add ? " added. Imported " + imported + " members." : " removed."));
    }

    private void ignore(PvPCore mod, String[] args, boolean add) {
        if (args.length < 2) {
            mod.chat(EnumChatFormatting.RED + "Username required.");
            return;
        }
        // The set stores the normalized name, so "Bob " and "bob" are the same entry, while the
        // reply shows the name as typed.
        String name = Relations.normalize(args[1]);
        if (add) mod.ignored().add(name);
        else mod.ignored().remove(name);
        LocalDataIO.saveIgnored(mod.ignored());
        mod.chat(EnumChatFormatting.YELLOW + args[1] + (add ? " ignored." : " unignored."));
    }

    private void tempMute(PvPCore mod, String[] args) {
        if (args.length < 3) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore tempmute NAME MINUTES [REASON]");
            return;
        }
        try {
            // A non-numeric value such as "ten" jumps to the catch below before anything is sent.
            int minutes = Integer.parseInt(args[2]);
            // The reason is every word from index 3 on, or an empty string. This passes false and
            // a minute count, where plain mute passes true and null.
            boolean ok = mod.socket().sendAdminMute(args[1], minutes, join(args, 3), false, PvPCore.config());
            if (!ok) mod.chat(EnumChatFormatting.RED + "Admin token required.");
        } catch (NumberFormatException exception) {
            mod.chat(EnumChatFormatting.RED + "Minutes must be a number.");
        }
    }

    private void mute(PvPCore mod, String[] args) {
        if (args.length < 2) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore mute NAME [REASON]");
            return;
        }
        // The reason starts at index 2, so "mute Bob spam link" sends "spam link".
        if (!mod.socket().sendAdminMute(args[1], null, join(args, 2), true, PvPCore.config())) {
            mod.chat(EnumChatFormatting.RED + "Admin token required.");
        }
    }

    private void unmute(PvPCore mod, String[] args) {
        if (args.length < 2) {
            mod.chat(EnumChatFormatting.RED + "Use /pvpcore unmute NAME");
            return;
        }
        if (!mod.socket().sendAdminUnmute(args[1], PvPCore.config())) {
            mod.chat(EnumChatFormatting.RED + "Admin token required.");
        }
    }

    private void broadcast(PvPCore mod, String[] args) {
        if (args.length < 2) {
            mod.chat(EnumChatFormatting.RED + "Message required.");
            return;
        }
        if (!mod.socket().sendAdminBroadcast(join(args, 1), PvPCore.config())) {
            mod.chat(EnumChatFormatting.RED + "Admin token required.");
        }
    }

    private void sendChat(PvPCore mod, String[] args) {
        // With no message words the command returns without a reply.
        if (args.length < 2) return;
        PvPCoreConfig config = PvPCore.config();
        // A disabled chat and the GLOBAL channel are refused in the same way; only PUBLIC, CLAN or
        // ALL get through.
        if (config.chatDisabled || "GLOBAL".equalsIgnoreCase(config.chatChannel)) {
            mod.chat(EnumChatFormatting.YELLOW + "Choose PUBLIC or CLAN first.");
            return;
        }
        if ("CLAN".equalsIgnoreCase(config.chatChannel) && blank(config.clanToken)) {
            mod.chat(EnumChatFormatting.RED + PvPCore.tr("message.pvpcore.clan_token"));
            return;
        }
        // The whole message after "chat" is rejoined with single spaces, so runs of spaces typed
        // between words are lost.
        mod.socket().sendChat(config.chatChannel, join(args, 1), config);
    }

    private void list(PvPCore mod, boolean friends) {
        // The friend view comes from allFriends, which merges portal allies and leaves out anyone
        // also listed as an enemy. The enemy view is the raw stored list.
        List<String> values = friends ? mod.relations().allFriends() : mod.relations().enemies;
        mod.chat((friends ? EnumChatFormatting.GREEN + "Friends: " : EnumChatFormatting.RED + "Enemies: ")
            + (values.isEmpty() ? "none" : joinNames(values)));
    }

    private void purge(PvPCore mod) {
        // The counts are read before clearing so the reply can report them. Clan lists and portal
        // allies are not purged.
        int friends = mod.relations().friends.size();
        int enemies = mod.relations().enemies.size();
        mod.relations().friends.clear();
        mod.relations().enemies.clear();
        LocalDataIO.saveRelations(mod.relations());
        mod.chat(EnumChatFormatting.YELLOW + "Purged " + friends + " friends and " + enemies + " enemies.");
    }

    private void help(PvPCore mod) {
        mod.chat(EnumChatFormatting.YELLOW + "/pvpcore friend|enemy add|remove NAME, friends, enemies, purge");
        mod.chat(EnumChatFormatting.YELLOW + "/pvpcore clan ally|enemy add|remove CLAN, channel, reconnect, ignore");
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // The first word completes against the subcommand names. The second word completes only
        // after "channel", using the four channel names; every other position gets an empty list.
        if (args.length == 1) return func_71530_a(args, new String[]{"reconnect", "channel",
            "friends", "enemies", "purge", "friend", "ally", "enemy", "clan", "ignore", "unignore",
            "tempmute", "mute", "unmute", "broadcast", "chat"});
        if (args.length == 2 && "channel".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"GLOBAL", "PUBLIC", "CLAN", "ALL"});
        }
        return Collections.emptyList();
    }

    private static EnumChatFormatting channelColor(String channel) {
        // CLAN shows red and PUBLIC yellow; GLOBAL, ALL and anything else show white.
        return "CLAN".equals(channel) ? EnumChatFormatting.RED : "PUBLIC".equals(channel) ? EnumChatFormatting.YELLOW : EnumChatFormatting.WHITE;
    }

    /**
     * Joins args from start onward with single spaces. A start at or past the end gives "", for
     * example start 3 with three args.
     */
    private static String join(String[] args, int start) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(args[i]);
        }
        return out.toString();
    }

    private static String joinNames(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }

    private static boolean blank(String value) {
        // Whitespace-only strings count as blank, so a token of "  " is treated as missing.
        return value == null || value.trim().isEmpty();
    }
}
