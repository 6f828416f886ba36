/*
 * Colors player names in two places: the tab list entry, and the nametag each viewer sees through
 * a private per-player scoreboard. A repeating timer and join or quit events all call updateAll.
 * That reloads the colors from config, rewrites every list name and, unless the TAB plugin is
 * present, rebuilds every viewer's teams. Team colors depend on the viewer: same clan, ally,
 * other, or white when the viewer has no clan. playerScoreboards holds the boards between calls
 * and is cleared per player on quit.
 */
package org.zalnovel.clanAscend.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanTagListener implements Listener {

    /**
     * These seven legacy codes are stepped through for the "cycling" and "color_change" tag
     * styles.
     */
    private static final String[] CYCLE_COLORS = {"&c", "&6", "&e", "&a", "&b", "&9", "&d"};
    /**
     * Gives a "gradient_<name>" tag style one hex color for the list name. Unknown names fall back
     * to "&#FFAA00".
     */
    private static final Map<String, String> GRADIENT_FIRST_COLOR = new HashMap<>();

    static {
        GRADIENT_FIRST_COLOR.put("black", "&#000000");
        GRADIENT_FIRST_COLOR.put("dark_blue", "&#0000AA");
        GRADIENT_FIRST_COLOR.put("dark_green", "&#00AA00");
        GRADIENT_FIRST_COLOR.put("dark_aqua", "&#00AAAA");
        GRADIENT_FIRST_COLOR.put("dark_red", "&#AA0000");
        GRADIENT_FIRST_COLOR.put("dark_purple", "&#AA00AA");
        GRADIENT_FIRST_COLOR.put("gold", "&#FFAA00");
        GRADIENT_FIRST_COLOR.put("gray", "&#AAAAAA");
        GRADIENT_FIRST_COLOR.put("dark_gray", "&#555555");
        GRADIENT_FIRST_COLOR.put("blue", "&#5555FF");
        GRADIENT_FIRST_COLOR.put("green", "&#55FF55");
        GRADIENT_FIRST_COLOR.put("aqua", "&#55FFFF");
        GRADIENT_FIRST_COLOR.put("red", "&#FF5555");
        GRADIENT_FIRST_COLOR.put("light_purple", "&#FF55FF");
        GRADIENT_FIRST_COLOR.put("yellow", "&#FFFF55");
        GRADIENT_FIRST_COLOR.put("white", "&#FFFFFF");
    }

    private final ClanAscend plugin;
    /**
     * One scoreboard per viewer, keyed by UUID. It is created on join or on first update, and
     * removed on quit.
     */
    private final Map<UUID, Scoreboard> playerScoreboards = new ConcurrentHashMap<>();
    private ChatColor sameClanColor;
    private ChatColor allyColor;
    private ChatColor otherColor;
    /**
     * Checked once at construction. When it is true, no scoreboards are created or updated and
     * only list names are set.
     */
    private final boolean tabDetected;

    public ClanTagListener(ClanAscend plugin) {
        this.plugin = plugin;
        this.tabDetected = Bukkit.getPluginManager().getPlugin("TAB") != null;

        if (tabDetected) {
            plugin.getLogger().info("TAB plugin detected. For nametag colors to work with TAB, enable bukkit-bridge: true in TAB's config.yml.");
        }

        loadColors();
        startPeriodicUpdate();
    }

    /**
     * These colors are reread on every updateAll, so config edits take effect within one timer
     * period.
     */
    private void loadColors() {
        this.sameClanColor = parseColor(plugin.getConfig().getString("nametag.same-clan-color", "GREEN"));
        this.allyColor = parseColor(plugin.getConfig().getString("nametag.ally-color", "LIGHT_PURPLE"));
        this.otherColor = parseColor(plugin.getConfig().getString("nametag.other-color", "RED"));
    }

    /**
     * Matching ignores case, so "green" gives GREEN. A null or unknown name gives WHITE, and an
     * unknown name also logs a warning each time the colors are reloaded.
     */
    private ChatColor parseColor(String name) {
        if (name == null) return ChatColor.WHITE;
        try {
            return ChatColor.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid nametag color: '" + name + "'. Using WHITE.");
            return ChatColor.WHITE;
        }
    }

    private void startPeriodicUpdate() {
        // Starts after 40 ticks and then repeats every 40 ticks. It runs on the main thread
        // because it touches players and scoreboards.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 40L, 40L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The new player's list name is set at once. The full update below also covers how the new
        // player appears on the other players' boards.
        updatePlayerListName(player);

        if (!tabDetected) {
            setupPlayerScoreboard(player);
        }

        // Deferred by 2 ticks so the joining player is fully online before every board is rebuilt.
        Bukkit.getScheduler().runTaskLater(plugin, this::updateAll, 2L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the board here means a rejoining player gets a fresh one from
        // setupPlayerScoreboard.
        playerScoreboards.remove(event.getPlayer().getUniqueId());
        // Deferred so the rebuild of the remaining players' boards happens after the quit has been
        // processed.
        Bukkit.getScheduler().runTaskLater(plugin, this::updateAll, 2L);
    }

    /**
     * Gives the player a new, empty scoreboard and stores it before filling its teams. Because the
     * board is stored first, the call back into updateTeamsForPlayer finds it and does not create
     * another.
     */
    public void setupPlayerScoreboard(Player player) {
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        playerScoreboards.put(player.getUniqueId(), board);
        player.setScoreboard(board);
        updateTeamsForPlayer(player);
    }

    public void updateAll() {
        loadColors();
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerListName(player);
            if (!tabDetected) {
                updateTeamsForPlayer(player);
            }
        }
    }

    /**
     * Does the same as updateAll but skips list names, and does nothing at all when TAB is
     * present.
     */
    public void updateAllTeams() {
        if (tabDetected) return;
        loadColors();
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateTeamsForPlayer(player);
        }
    }

    /**
     * The list name is the player's name prefixed with a color picked from the clan's tag style.
     * Players without a clan are reset with null.
     */
    public void updatePlayerListName(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan != null) {
            String tagStyle = clan.getTagStyle();
            String colorCode;

            if (tagStyle == null || tagStyle.equals("none")) {
                colorCode = clan.getTagColor();
                // An empty or missing tag color falls back to "&6". Any '§' is turned into '&' so
                // translateAlternateColorCodes handles both forms.
                if (colorCode == null || colorCode.isEmpty()) {
                    colorCode = "&6";
                }
                colorCode = colorCode.replace('§', '&');
            } else if (tagStyle.equals("cycling") || tagStyle.equals("color_change")) {
                // The color changes every 1500 ms, and the result is only seen when this method is
                // called again. Example: at 10,500 ms, 10,500 / 1500 = 7 and 7 % 7 = 0, which
                // gives "&c".
                int idx = (int) ((System.currentTimeMillis() / 1500L) % CYCLE_COLORS.length);
                colorCode = CYCLE_COLORS[idx];
            } else if (tagStyle.equals("rainbow")) {
                colorCode = "&#FF5555";
            } else if (tagStyle.startsWith("gradient_")) {
                String colorName = tagStyle.substring("gradient_".length());
                colorCode = GRADIENT_FIRST_COLOR.getOrDefault(colorName, "&#FFAA00");
            } else {
                colorCode = "&f";
            }

            // Only an exact "&#RRGGBB" (8 characters) is treated as hex. Dropping the '&' leaves
            // "#RRGGBB", which is what the bungee ChatColor.of call parses. Everything else goes
            // through legacy '&' translation.
            if (colorCode.startsWith("&#") && colorCode.length() == 8) {
                player.setPlayerListName(net.md_5.bungee.api.ChatColor.of(colorCode.substring(1)) + player.getName());
            } else {
                player.setPlayerListName(ChatColor.translateAlternateColorCodes('&', colorCode) + player.getName());
            }
        } else {
            player.setPlayerListName(null);
        }
    }

    /**
     * Rebuilds the viewer's board from scratch. All teams are dropped, then each other online
     * player who has a clan is put into a team named after that clan. The team color reflects how
     * that clan relates to the viewer. Players without a clan and the viewer are left out, so they
     * keep the default color.
     */
    public void updateTeamsForPlayer(Player viewer) {
        if (!plugin.getConfig().getBoolean("nametag.enabled", true)) return;

        Scoreboard board = playerScoreboards.get(viewer.getUniqueId());
        // If no board is stored yet, one is created. That call already fills the teams once, and
        // this method then continues with a fresh rebuild.
        if (board == null) {
            setupPlayerScoreboard(viewer);
            board = playerScoreboards.get(viewer.getUniqueId());
            if (board == null) return;
        }

        Clan viewerClan = plugin.getClanManager().getPlayerClan(viewer.getUniqueId());

        // Removing all teams first clears out entries for players who left or changed clan.
        for (Team team : board.getTeams()) {
            team.unregister();
        }

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(viewer)) continue;

            Clan targetClan = plugin.getClanManager().getPlayerClan(target.getUniqueId());
            if (targetClan == null) continue;

            String teamName = getTeamName(targetClan.getId());
            Team team = board.getTeam(teamName);
            if (team == null) {
                team = board.registerNewTeam(teamName);
            }

            ChatColor color;
            // A viewer without a clan sees every clanned target in white.
            if (viewerClan == null) {
                color = ChatColor.WHITE;
            } else if (viewerClan.getId().equals(targetClan.getId())) {
                // Clanmates use the clan's glow color when it maps to one, and the configured
                // same-clan color otherwise.
                ChatColor glowColor = glowEffectToChatColor(targetClan.getGlowEffect());
                color = glowColor != null ? glowColor : sameClanColor;
            } else if (viewerClan.isAlliedWith(targetClan.getId())) {
                color = allyColor;
            } else {
                color = otherColor;
            }

            team.setColor(color);
            team.addEntry(target.getName());
        }
    }

    /**
     * Matching ignores case. Any name other than the five listed returns null, which tells the
     * caller to use the default.
     */
    private ChatColor glowEffectToChatColor(String effect) {
        if (effect == null) return null;
        switch (effect.toLowerCase()) {
            case "red": return ChatColor.RED;
            case "blue": return ChatColor.BLUE;
            case "green": return ChatColor.GREEN;
            case "yellow": return ChatColor.YELLOW;
            case "purple": return ChatColor.LIGHT_PURPLE;
            default: return null;
        }
    }

    /**
     * Hyphens are removed and at most 14 characters are kept after a leading "c", so the name is
     * at most 15 characters. Example: "ab-cd" gives "cabcd". Two ids that match in their first 14
     * characters after stripping share one team.
     */
    private String getTeamName(String clanId) {
        String clean = clanId.replace("-", "");
        return "c" + (clean.length() > 14 ? clean.substring(0, 14) : clean);
    }

    /**
     * updateAll also reloads the colors itself, so the first call only makes the reload explicit.
     */
    public void reload() {
        loadColors();
        updateAll();
    }
}
