/*
 * Dispatches /clan. Help, list, top and info with a clan name answer any sender; every other
 * subcommand needs a player, and a bare /clan opens the main menu for clan members or the clan
 * list for others. Subcommands that need membership pass through inClan, where rank checks use the
 * index of the member's role in RANKS. Invites and home cooldowns sit in two in-memory maps shared
 * across calls: invite writes an entry that join reads and clears. Membership changes are made on
 * the Clan object and mirrored in ClanManager's player index before the clan is saved.
 */
package org.zalnovel.clanAscend.commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;

/**
 * /clan and its subcommands. Menus, claims, clan chat and stealth belong to their own classes;
 * this only checks who may ask and hands over.
 */
public class ClanCommand implements CommandExecutor, TabCompleter {

    /**
     * Also decides, in onCommand's default branch, which names count as known, so a name not
     * listed here is rejected as unknown before reaching inClan.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "create", "invite", "join", "leave",
            "disband", "kick", "promote", "demote", "info", "list", "top", "home", "sethome", "claim",
            "unclaim", "chat", "stealth", "ally", "unally", "cosmetics", "chest");
    // Ranks in order, lowest first; a player may only act on someone below their own rank.
    private static final List<String> RANKS = List.of("member", "officer", "co-leader", "leader");

    private final ClanAscend plugin;
    private final ClanManager clans;
    private final LanguageManager lang;
    // Pending invites, player -> clan ids. Kept in memory only: a restart drops them.
    private final Map<UUID, Set<String>> invites = new ConcurrentHashMap<>();
    // Last /clan home start per player, for the cooldown.
    private final Map<UUID, Long> lastHome = new ConcurrentHashMap<>();

    public ClanCommand(ClanAscend plugin) {
        this.plugin = plugin;
        this.clans = plugin.getClanManager();
        this.lang = plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Lower-cased with Locale.ROOT so matching does not depend on the server's default locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // These only read, so the console may use them too.
        if (List.of("help", "list", "top").contains(sub) || sub.equals("info") && (args.length > 1 || sender instanceof Player)) {
            switch (sub) {
                case "help" -> lang.getList("command.clan.help").forEach(line -> line(sender, line, Map.of()));
                case "list" -> list(sender);
                case "top" -> top(sender);
                // Only info can reach this branch, since the condition above lets no other name
                // through.
                default -> info(sender, args);
            }
            return true;
        }
        // The console lands here for every other subcommand, including info without a clan name,
        // since it has no clan of its own to show.
        if (!(sender instanceof Player player)) {
            lang.send(sender, "system.command_only_players");
            return true;
        }
        // Looked up once and passed down; null means no clan, which create and join require and
        // the rest reject.
        Clan clan = clans.getPlayerClan(player);
        // A bare /clan picks the menu by membership.
        if (sub.isEmpty()) {
            if (clan != null) plugin.getClanGUI().openMainMenu(player);
            else plugin.getClanGUI().openClanList(player);
            return true;
        }
        switch (sub) {
            case "create" -> create(player, clan, args);
            case "join" -> join(player, clan, args);
            // A null ClaimManager means claiming is turned off; one check serves both claim and
            // unclaim.
            case "claim", "unclaim" -> {
                if (plugin.getClaimManager() == null) lang.send(player, "claim.disabled");
                else if (sub.equals("claim")) plugin.getClaimManager().claimChunk(player);
                else plugin.getClaimManager().unclaimChunk(player);
            }
            case "chat" -> {
                // A null chat listener means clan chat is turned off.
                if (plugin.getClanChatListener() == null) lang.send(player, "chat.disabled");
                else plugin.getClanChatListener().toggleClanChat(player);
            }
            // ClanGUI checks the feature switches for these two itself, so no checks are made
            // here.
            case "cosmetics" -> plugin.getClanGUI().openCosmetics(player);
            case "chest" -> plugin.getClanGUI().openClanChest(player);
            // home gets a possibly null clan and checks it after the feature switch, so a disabled
            // feature is reported first.
            case "home" -> home(player, clan);
            default -> {
                // Names handled by the cases above never get here; the rest must be listed in
                // SUBCOMMANDS and need a clan.
                if (!SUBCOMMANDS.contains(sub)) lang.send(player, "error.unknown_command");
                else if (clan == null) lang.send(player, "clan.not_in_clan");
                else inClan(player, clan, sub, args);
            }
        }
        return true;
    }

    /** Subcommands that need the player to be in a clan. */
    private void inClan(Player player, Clan clan, String sub, String[] args) {
        UUID uuid = player.getUniqueId();
        switch (sub) {
            case "invite" -> invite(player, clan, args);
            case "leave" -> {
                // The leader is refused; the leader's way out is disband.
                if (clan.isLeader(uuid)) {
                    lang.send(player, "clan.leader_cannot_leave");
                    return;
                }
                // The player leaves the Clan object and ClanManager's index before the save, so
                // the stored clan and the lookup agree.
                clan.removeMember(uuid);
                clans.setPlayerClan(uuid, null);
                clans.saveClan(clan);
                lang.send(player, "clan.left", lang.placeholders("clan", clan.getName()));
            }
            case "disband" -> {
                // Disbanding goes through a confirmation menu instead of happening here.
                if (clan.isLeader(uuid)) plugin.getClanGUI().openConfirmDisband(player);
                else lang.send(player, "clan.not_leader");
            }
            case "kick", "promote", "demote" -> changeMember(player, clan, sub, args);
            case "sethome" -> {
                // Index 2 is co-leader, so only co-leaders and the leader may set the home; a role
                // not in RANKS gives -1 and is refused too.
                if (rank(clan, uuid) < 2) {
                    lang.send(player, "clan.no_permission");
                    return;
                }
                Location loc = player.getLocation();
                // Stored as a map of plain values, with yaw and pitch widened to double like the
                // coordinates; home() reads them back through Number.
                clan.getSettings().put("home", Map.of("world", loc.getWorld().getName(), "x", loc.getX(),
                        "y", loc.getY(), "z", loc.getZ(), "yaw", (double) loc.getYaw(), "pitch", (double) loc.getPitch()));
                clans.saveClan(clan);
                lang.send(player, "clan.home.set");
            }
            case "stealth" -> plugin.getSecurityManager().toggleStealth(player);
            case "ally", "unally" -> alliance(player, clan, sub, args);
            // Names not matched above do nothing here.
            default -> { }
        }
    }

    private void create(Player player, Clan clan, String[] args) {
        // Checks stop at the first failure: permission, argument count, existing membership, tag
        // validity, then a clan already found under that name. In /clan create Wolves WLF, args[1]
        // is the name and args[2] the tag.
        if (!player.hasPermission("clanascend.create")) {
            lang.send(player, "clan.no_permission_create");
        } else if (args.length < 3) {
            lang.send(player, "command.clan.create.usage");
        } else if (clan != null) {
            lang.send(player, "clan.already_in_clan");
        } else if (!clans.isValidTag(args[2])) {
            // The message shows the configured limits, falling back to 2 and 6 when they are
            // unset.
            lang.send(player, "clan.tag_length_error", lang.placeholders(
                    "min", String.valueOf(plugin.getConfig().getInt("clans.tag-min-length", 2)),
                    "max", String.valueOf(plugin.getConfig().getInt("clans.tag-max-length", 6))));
        } else if (clans.getClan(args[1]) != null) {
            lang.send(player, "clan.already_exists");
        } else {
            // The success message echoes the name and tag as typed.
            clans.createClan(player, args[1], args[2]);
            lang.send(player, "clan.created", lang.placeholders("clan", args[1], "tag", args[2]));
        }
    }

    private void invite(Player player, Clan clan, String[] args) {
        // Rank below 1 shuts out plain members; officers and above may invite.
        if (rank(clan, player.getUniqueId()) < 1) {
            lang.send(player, "clan.no_permission");
            return;
        }
        if (args.length < 2) {
            lang.send(player, "command.clan.invite.usage");
            return;
        }
        // Matches a whole player name, not a prefix, and only among online players.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            lang.send(player, "error.player_offline");
        } else if (clans.getPlayerClan(target) != null) {
            lang.send(player, "clan.target_already_in_clan");
        } else {
            // A player may hold invites from several clans at once; the set keeps a repeated
            // invite from the same clan to one entry.
            invites.computeIfAbsent(target.getUniqueId(), k -> new HashSet<>()).add(clan.getId());
            lang.send(player, "clan.invite_sent", lang.placeholders("player", target.getName()));
            lang.send(target, "clan.invited", lang.placeholders("clan", clan.getName(), "player", player.getName()));
        }
    }

    private void join(Player player, Clan current, String[] args) {
        if (current != null) {
            lang.send(player, "clan.already_in_clan");
            return;
        }
        if (args.length < 2) {
            lang.send(player, "command.clan.join.usage");
            return;
        }
        Clan clan = clans.getClan(args[1]);
        // An empty set stands in when there are no invites, so the checks below need no null test.
        Set<String> mine = invites.getOrDefault(player.getUniqueId(), Set.of());
        // An open clan accepts anyone; a closed one needs this player's invite for its id.
        // addMember returning false is reported as the clan being full.
        if (clan == null) {
            lang.send(player, "error.clan_not_found");
        } else if (!clan.isOpen() && !mine.contains(clan.getId())) {
            lang.send(player, "clan.join.not_invited", lang.placeholders("clan", clan.getName()));
        } else if (!clan.addMember(player.getUniqueId(), player.getName())) {
            lang.send(player, "clan.join.full", lang.placeholders("clan", clan.getName()));
        } else {
            // Joining drops every pending invite of this player, not only the one used.
            invites.remove(player.getUniqueId());
            // As in leave, the index is updated and the clan saved only after addMember succeeds.
            clans.setPlayerClan(player.getUniqueId(), clan.getId());
            clans.saveClan(clan);
            lang.send(player, "clan.joined", lang.placeholders("clan", clan.getName()));
        }
    }

    /**
     * kick, promote and demote: the target is found among the clan's members by name, online or
     * not, and must rank below the player. Promotion stops below leader; the leader only changes
     * through the web panel.
     */
    private void changeMember(Player player, Clan clan, String sub, String[] args) {
        if (args.length < 2) {
            lang.send(player, "command.clan." + sub + ".usage");
            return;
        }
        ClanMember target = null;
        // Matching ignores case and does not stop at the first hit, so with two such names the
        // later member in the list is chosen.
        for (ClanMember m : clan.getMembers()) {
            if (args[1].equalsIgnoreCase(m.getPlayerName())) target = m;
        }
        if (target == null) {
            lang.send(player, "clan." + sub + ".not_in_your_clan");
            return;
        }
        UUID id = target.getPlayerUUID();
        // Ranks are member 0, officer 1, co-leader 2, leader 3.
        int targetRank = rank(clan, id);
        // kick computes newRank too, but only promote and demote use it.
        int newRank = sub.equals("promote") ? targetRank + 1 : targetRank - 1;
        // The leader test comes before the range test, so demoting the leader gets its own
        // message.
        if (sub.equals("demote") && clan.isLeader(id)) {
            lang.send(player, "clan.demote.cannot_demote_leader");
            return;
        }
        if (sub.equals("demote") && newRank < 0) {
            lang.send(player, "clan.demote.already_min_rank", lang.placeholders("player", target.getPlayerName()));
            return;
        }
        // Promotion is capped at co-leader, index 2.
        if (sub.equals("promote") && newRank > 2) {
            lang.send(player, "clan.promote.already_max_rank", lang.placeholders("player", target.getPlayerName()));
            return;
        }
        // Example: a co-leader (2) promoting an officer (1) gets newRank 2, equal to their own, so
        // it is refused, while the leader (3) may do it. A co-leader kicking an officer passes,
        // since 2 is above 1 and at least 1.
        int myRank = rank(clan, player.getUniqueId());
        // Kicking needs at least officer; ranks are changed by co-leaders and the leader, and
        // nobody can lift someone to their own rank.
        if (myRank <= targetRank || (sub.equals("kick") ? myRank < 1 : myRank < 2 || newRank >= myRank)) {
            lang.send(player, "clan.no_permission");
            return;
        }
        Map<String, String> ph = lang.placeholders("player", target.getPlayerName(), "clan", clan.getName());
        String key;
        // Kick removes the member from the clan and the index. The other two clear both raised
        // roles first so the member holds at most one, then grant the new one; rank 0 grants none.
        if (sub.equals("kick")) {
            clan.removeMember(id);
            clans.setPlayerClan(id, null);
            key = "clan.kick.kicked";
        } else {
            clan.removeOfficer(id);
            clan.removeCoLeader(id);
            if (newRank == 1) clan.addOfficer(id);
            if (newRank == 2) clan.addCoLeader(id);
            // The key follows the verb and the new role; e.g. promote to rank 2 gives
            // clan.promote.promoted_to_co_leader.
            key = "clan." + sub + "." + sub + "d_to_" + RANKS.get(newRank).replace('-', '_');
        }
        // One save covers whichever branch ran.
        clans.saveClan(clan);
        lang.send(player, key, ph);
        Player online = Bukkit.getPlayer(id);
        // The target, if online, gets the same key with _target added.
        if (online != null) lang.send(online, key + "_target", ph);
    }

    private int rank(Clan clan, UUID uuid) {
        // indexOf gives -1 for a role not in RANKS, which fails every check that needs rank 1 or
        // above.
        return RANKS.indexOf(clan.getMemberRole(uuid));
    }

    private void info(CommandSender sender, String[] args) {
        // The cast only runs without a name, and onCommand allows that only for players.
        Clan clan = args.length > 1 ? clans.getClan(args[1]) : clans.getPlayerClan((Player) sender);
        if (clan == null) {
            // The message matches which lookup failed.
            lang.send(sender, args.length > 1 ? "error.clan_not_found" : "clan.not_in_clan");
            return;
        }
        Map<String, String> ph = lang.placeholders("clan", clan.getName(), "tag", clan.getTag(),
                "leader", Objects.requireNonNullElse(clan.getLeaderName(), "Unknown"), "members", String.valueOf(clan.getMemberCount()),
                "max_members", String.valueOf(clan.getMaxMembers()), "power", String.valueOf(clan.getPower()),
                "max_power", String.valueOf(clan.getMaxPower()), "level", String.valueOf(clan.getLevel()),
                "description", String.valueOf(clan.getDescription()), "created", clan.getFormattedCreationDate(),
                "claims", String.valueOf(clan.getClaimCount()), "open", String.valueOf(clan.isOpen()));
        // Each configured line is filled from the same placeholder map and sent without the
        // prefix.
        lang.getList("clan.info.lines").forEach(line -> line(sender, line, ph));
    }

    private void list(CommandSender sender) {
        // An empty map gets its own message instead of a header with count 0.
        if (clans.getAllClans().isEmpty()) {
            lang.send(sender, "clan.list.empty");
            return;
        }
        lang.send(sender, "clan.list.header", lang.placeholders("count", String.valueOf(clans.getAllClans().size())));
        for (Clan clan : clans.getAllClans().values()) {
            line(sender, lang.getRaw("clan.list.entry"), lang.placeholders("clan", clan.getName(), "tag", clan.getTag(),
                    "members", String.valueOf(clan.getMemberCount()), "power", String.valueOf(clan.getPower())));
        }
    }

    /** Lines of lists and tables go out without the prefix. */
    private void line(CommandSender sender, String text, Map<String, String> ph) {
        sender.sendMessage(lang.toComponent(lang.replacePlaceholders(text, ph)));
    }

    private void top(CommandSender sender) {
        lang.send(sender, "clan.top.header");
        // Rises once per entry, so up to ten clans are numbered 1 to 10.
        int rank = 1;
        for (Clan clan : plugin.getLeaderboardManager().getTopClans(10)) {
            line(sender, lang.getRaw("clan.top.entry"), lang.placeholders("rank", String.valueOf(rank++),
                    "clan", clan.getName(), "power", String.valueOf(clan.getPower()), "level", String.valueOf(clan.getLevel())));
        }
    }

    /**
     * The cooldown starts when the wait starts, so /clan home cannot be queued twice. The
     * settings map comes back from YAML or JSON, so its numbers are read through Number.
     */
    private void home(Player player, Clan clan) {
        // The feature is on unless the config turns it off.
        if (!plugin.getConfig().getBoolean("clan-home.enabled", true)) {
            lang.send(player, "clan.home.disabled_feature");
            return;
        }
        if (clan == null) {
            lang.send(player, "clan.not_in_clan");
            return;
        }
        // The pattern match doubles as the "not set" test: a missing value or anything other than
        // a map counts as no home.
        if (!(clan.getSettings().get("home") instanceof Map<?, ?> home)) {
            lang.send(player, "clan.home.not_set");
            return;
        }
        // Example: a cooldown of 60 gives 60000 ms; a player who started 58500 ms ago is told
        // (60000 - 58500 + 999) / 1000 = 2 seconds, rounded up. A player with no stored start gets
        // 0, so the wait equals the current time and passes.
        long cooldownMs = plugin.getConfig().getLong("clan-home.cooldown-seconds", 60) * 1000L;
        long waited = System.currentTimeMillis() - lastHome.getOrDefault(player.getUniqueId(), 0L);
        if (waited < cooldownMs) {
            lang.send(player, "clan.home.on_cooldown", lang.placeholders("seconds", String.valueOf((cooldownMs - waited + 999) / 1000)));
            return;
        }
        // The world is looked up by name at each use; if it is not loaded the teleport is refused
        // before the cooldown is recorded.
        World world = Bukkit.getWorld(String.valueOf(home.get("world")));
        if (world == null) {
            lang.send(player, "clan.home.world_unavailable");
            return;
        }
        // Missing or non-numeric values become 0 through num.
        Location target = new Location(world, num(home, "x"), num(home, "y"), num(home, "z"),
                (float) num(home, "yaw"), (float) num(home, "pitch"));
        // Recorded even though the teleport may not happen if the player leaves during the delay.
        lastHome.put(player.getUniqueId(), System.currentTimeMillis());
        int delay = plugin.getConfig().getInt("clan-home.teleport-delay-seconds", 3);
        lang.send(player, "clan.home.teleporting", lang.placeholders("seconds", String.valueOf(delay)));
        // The delay is in seconds and the scheduler counts ticks, 20 per second, so 3 seconds
        // becomes 60 ticks. The target is fixed now, so a home moved during the wait does not
        // change it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A player who logged off during the wait is skipped.
            if (!player.isOnline()) return;
            player.teleport(target);
            lang.send(player, "clan.home.teleported");
        }, delay * 20L);
    }

    /**
     * Missing or non-numeric entries read as 0.
     */
    private static double num(Map<?, ?> map, String key) {
        return map.get(key) instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * Alliances need both leaders: "allyRequests" holds the clans this one has named, and the
     * alliance is made (in "allies" on both sides) when the other leader names this clan back.
     */
    private void alliance(Player player, Clan clan, String sub, String[] args) {
        // Only a clan's leader may request or end an alliance.
        if (!clan.isLeader(player.getUniqueId())) {
            lang.send(player, "clan.not_leader");
            return;
        }
        if (args.length < 2) {
            lang.send(player, "command.clan." + sub + ".usage");
            return;
        }
        Clan other = clans.getClan(args[1]);
        // Naming one's own clan is answered as not found.
        if (other == null || other == clan) {
            lang.send(player, "error.clan_not_found");
            return;
        }
        // ph names the other clan for this leader; otherPh names this clan for the other leader.
        Map<String, String> ph = lang.placeholders("clan", other.getName());
        Map<String, String> otherPh = lang.placeholders("clan", clan.getName());
        String key;
        // unally removes each clan from the other's allies. For ally, if the other clan had
        // already named this one, its request is consumed and both sides become allies; otherwise
        // this clan's request list gains the other's id. Example: A's leader names B, putting B in
        // A's allyRequests; when B's leader then names A, B is removed from A's requests and the
        // alliance is made.
        if (sub.equals("unally")) {
            if (!clan.isAlliedWith(other.getId())) {
                lang.send(player, "clan.unally.not_allied", ph);
                return;
            }
            ids(clan, "allies").remove(other.getId());
            ids(other, "allies").remove(clan.getId());
            key = "clan.unally.done";
        } else if (clan.isAlliedWith(other.getId())) {
            lang.send(player, "clan.ally.already_allied", ph);
            return;
        } else if (ids(other, "allyRequests").remove(clan.getId())) {
            ids(clan, "allies").add(other.getId());
            ids(other, "allies").add(clan.getId());
            key = "clan.ally.accepted";
        } else {
            List<String> requests = ids(clan, "allyRequests");
            // The contains check keeps repeated requests to one entry.
            if (!requests.contains(other.getId())) requests.add(other.getId());
            key = "clan.ally.request_sent";
        }
        // Both clans are saved on every path that gets here, since ids rewrites the settings of
        // whichever clan it is called on.
        clans.saveClan(clan);
        clans.saveClan(other);
        lang.send(player, key, ph);
        // The other leader, if online, is told with the same key plus _other; a clan without a
        // leader skips the lookup.
        Player otherLeader = other.getLeader() == null ? null : Bukkit.getPlayer(other.getLeader());
        if (otherLeader != null) lang.send(otherLeader, key + "_other", otherPh);
    }

    /** The stored list, replaced by a mutable copy: lists loaded from YAML or JSON may not be. */
    @SuppressWarnings("unchecked")
    private static List<String> ids(Clan clan, String key) {
        // A missing value or one that is not a list becomes an empty list; writing the copy back
        // makes changes to the returned list part of the clan's settings.
        List<String> list = clan.getSettings().get(key) instanceof List<?> l ? new ArrayList<>((List<String>) l) : new ArrayList<>();
        clan.getSettings().put(key, list);
        return list;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                // Only online players are offered for invite.
                case "invite" -> Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
                case "join", "info", "ally", "unally" -> clans.getAllClans().values().forEach(c -> options.add(c.getName()));
                case "kick", "promote", "demote" -> {
                    // Kick, promote and demote offer the sender's own clan members; the console
                    // gets nothing.
                    Clan clan = sender instanceof Player p ? clans.getPlayerClan(p) : null;
                    if (clan != null) clan.getMembers().forEach(m -> options.add(m.getPlayerName()));
                }
                default -> { }
            }
        }
        // Keeps only the options starting with the last typed argument, ignoring case.
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
