/*
 * Handles /clanadmin for staff and the console. After one permission check, the first argument
 * picks reload, disband, addmember or web, and anything else prints the usage text. Disband and
 * addmember find the clan named by the second argument through ClanManager and change membership
 * through it, saving as they go. The web subcommand builds a login link from the running
 * WebManager. Tab completion offers the subcommand names, then clan names for disband and
 * addmember.
 */
package org.zalnovel.clanAscend.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.managers.WebManager;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * /clanadmin: server staff and the console manage any clan.
 */
public class ClanAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered as first-argument completions, in this order.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "disband", "addmember", "web");

    private final ClanAscend plugin;
    private final LanguageManager lang;

    public ClanAdminCommand(ClanAscend plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Checked before anything else, so without clanascend.admin even the usage text is out of
        // reach; returning true keeps Bukkit from printing a usage line of its own.
        if (!sender.hasPermission("clanascend.admin")) {
            lang.send(sender, "error.no_permission");
            return true;
        }
        // No arguments becomes an empty string, which falls to the default branch and prints the
        // usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // The config is reloaded first, so the language, tag listener and web server steps
                // after it run with the new values in place.
                plugin.reloadConfig();
                // Also reloads gui.yml.
                plugin.reloadLangFile();
                // The tag listener may be absent, so it is only reloaded when the plugin holds
                // one.
                if (plugin.getClanTagListener() != null) plugin.getClanTagListener().reload();
                plugin.reloadWebServer();
                lang.send(sender, "admin.reload.success");
            }
            case "disband" -> disband(sender, args);
            case "addmember" -> addMember(sender, args);
            case "web" -> {
                WebManager web = plugin.getWebManager();
                // A null WebManager means the web panel is not running, so no link is built.
                if (web == null) {
                    lang.send(sender, "admin.web.disabled");
                    return true;
                }
                // A server bound to every interface is reached through this machine's own name.
                String host = plugin.getConfig().getString("web-server.bind-address", "0.0.0.0");
                if (host.equals("0.0.0.0")) host = "localhost";
                String url = "http://" + host + ":" + web.getListeningPort() + "/login?token=" + web.generateToken();
                lang.send(sender, "admin.web.link", lang.placeholders("url", url));
            }
            default -> lang.send(sender, "admin.usage");
        }
        return true;
    }

    private void disband(CommandSender sender, String[] args) {
        // The clan comes from the second argument, e.g. /clanadmin disband Wolves.
        if (args.length < 2) {
            lang.send(sender, "admin.disband.usage");
            return;
        }
        Clan clan = plugin.getClanManager().getClan(args[1]);
        if (clan == null) {
            lang.send(sender, "error.clan_not_found");
            return;
        }
        // Online members are told before disbandClan runs, while the member list is still read
        // from this clan; offline members get no message.
        for (UUID uuid : clan.getMemberUUIDs()) {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) lang.send(online, "admin.disband.notify_member");
        }
        // The sender's name goes to the manager along with the clan.
        plugin.getClanManager().disbandClan(clan, sender.getName());
        lang.send(sender, "admin.disband.done", lang.placeholders("clan", clan.getName()));
    }

    private void addMember(CommandSender sender, String[] args) {
        if (args.length < 3) {
            lang.send(sender, "admin.addmember.usage");
            return;
        }
        Clan clan = plugin.getClanManager().getClan(args[1]);
        if (clan == null) {
            lang.send(sender, "error.clan_not_found");
            return;
        }
        // The player is looked up by name whether or not they are online, so staff can add someone
        // who is away; the UUID comes from that lookup.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        UUID uuid = target.getUniqueId();
        // Built once with the name as typed and reused for both the sender's and the target's
        // message.
        var ph = lang.placeholders("player", args[2], "clan", clan.getName());
        // Checks run in this order: already in any clan, clan at or over its member limit, then
        // addMember refusing; the first that fails picks the message.
        if (plugin.getClanManager().getPlayerClan(uuid) != null) {
            lang.send(sender, "admin.addmember.target_already_in_clan");
        } else if (clan.getMemberCount() >= clan.getMaxMembers()) {
            lang.send(sender, "admin.addmember.clan_full");
        } else if (!clan.addMember(uuid, target.getName())) {
            lang.send(sender, "admin.addmember.failed");
        } else {
            // The player-to-clan index is updated and the clan saved only after addMember
            // succeeds, so a refusal leaves both untouched.
            plugin.getClanManager().setPlayerClan(uuid, clan.getId());
            plugin.getClanManager().saveClan(clan);
            lang.send(sender, "admin.addmember.done", ph);
            // getPlayer is non-null only while the target is online, so offline targets are not
            // notified.
            if (target.getPlayer() != null) lang.send(target.getPlayer(), "admin.addmember.notify_target", ph);
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("disband") || args[0].equalsIgnoreCase("addmember"))) {
            // Clan names are offered only for the second argument of disband and addmember; the
            // player-name argument of addmember gets no suggestions.
            plugin.getClanManager().getAllClans().values().forEach(c -> options.add(c.getName()));
        }
        // Keeps the options that start with what has been typed in the last argument, ignoring
        // case; e.g. "di" leaves "disband".
        return StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>());
    }
}
