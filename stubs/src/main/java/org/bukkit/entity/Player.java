// Stand-in of the Paper API: an online player (implemented by standin.StandInPlayer).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void setPlayerListName(String name);
    void setScoreboard(Scoreboard board);
    boolean isSneaking();
    boolean performCommand(String command);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
