// Stand-in of the Paper API: makes scoreboards.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getNewScoreboard();
}
