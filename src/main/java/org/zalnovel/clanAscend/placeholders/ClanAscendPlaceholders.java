package org.zalnovel.clanAscend.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * %clanascend_name%, _tag, _power, _level, _members and _role for the player's clan. A player
 * without a clan gets empty text, so scoreboards show nothing rather than a placeholder.
 */
public class ClanAscendPlaceholders extends PlaceholderExpansion {

    private final ClanAscend plugin;

    public ClanAscendPlaceholders(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() { return "clanascend"; }

    @Override
    public @NotNull String getAuthor() { return plugin.getName(); }

    @Override
    public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }

    /** Kept across PlaceholderAPI reloads, since this expansion lives inside the plugin. */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return "";
        return switch (params.toLowerCase()) {
            case "name" -> clan.getName();
            case "tag" -> clan.getTag();
            case "power" -> String.valueOf(clan.getPower());
            case "level" -> String.valueOf(clan.getLevel());
            case "members" -> String.valueOf(clan.getMemberCount());
            case "role" -> clan.getMemberRole(player.getUniqueId());
            // null tells PlaceholderAPI the placeholder is unknown, so it stays as typed.
            default -> null;
        };
    }
}
