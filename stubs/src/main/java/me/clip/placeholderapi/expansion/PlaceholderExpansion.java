// Stand-in of PlaceholderAPI: an expansion that answers %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean register() { return PlaceholderAPI.register(this); }

    /** An expansion answers by overriding this; null leaves the placeholder as typed. */
    public String onRequest(OfflinePlayer player, String params) { return null; }
}
