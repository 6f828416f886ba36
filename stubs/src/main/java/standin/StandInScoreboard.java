// Stand-in of the Paper server: a scoreboard's teams; prints the colour its viewer sees a name in when it changes.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandInScoreboard implements Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();
    /** Entry -> colour last printed for the viewer; outlives team rebuilds so only real changes print. */
    private final Map<String, ChatColor> shown = new HashMap<>();
    private StandInServer server;
    private String viewer;

    void setViewer(StandInServer server, String viewer) {
        this.server = server;
        this.viewer = viewer;
    }

    @Override public synchronized Team getTeam(String name) { return teams.get(name); }
    @Override public synchronized Set<Team> getTeams() { return new HashSet<>(teams.values()); }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new StandInTeam(name);
        teams.put(name, t);
        return t;
    }

    private synchronized void show(String entry, ChatColor color) {
        if (viewer == null || color == shown.get(entry)) return;
        shown.put(entry, color);
        server.print("[team] " + viewer + " sees " + entry + " " + color.name());
    }

    private final class StandInTeam implements Team {
        private final String name;
        private final Set<String> entries = new HashSet<>();
        private ChatColor color = ChatColor.RESET;

        StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public void setColor(ChatColor color) {
            this.color = color;
            for (String e : entries) show(e, color);
        }

        /** An entry is in one team of a board at a time. */
        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                for (Team t : teams.values()) if (t != this) ((StandInTeam) t).entries.remove(entry);
            }
            entries.add(entry);
            show(entry, color);
        }


        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                teams.remove(name);
            }
        }
    }
}
