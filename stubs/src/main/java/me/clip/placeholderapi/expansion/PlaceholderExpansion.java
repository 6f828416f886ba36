// Stand-in of PlaceholderAPI: an expansion that answers %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean register() { return PlaceholderAPI.register(this); }

    public boolean isRegistered() { return PlaceholderAPI.isRegistered(getIdentifier()); }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }
}
