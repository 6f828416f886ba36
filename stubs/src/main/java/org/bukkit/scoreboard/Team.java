// Stand-in of the Paper API: a scoreboard team (colour, entries).
package org.bukkit.scoreboard;


import org.bukkit.ChatColor;

public interface Team {
    void setColor(ChatColor color);
    void addEntry(String entry);
    void unregister();
}
