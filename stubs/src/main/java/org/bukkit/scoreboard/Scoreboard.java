// Stand-in of the Paper API: a scoreboard's teams (implemented by standin.StandInScoreboard).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Set<Team> getTeams();
}
