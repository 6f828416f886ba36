/*
 * Stores clans either in a SQL database or as one YAML file per clan under the plugin's "clans"
 * folder. isDatabaseEnabled is checked on each call to pick the path. The public save, power and
 * delete methods ignore a null clan and then dispatch to the matching database or file routine.
 * Database saves and power updates run on Bukkit async tasks, while saveClanSync and database
 * deletes run on the caller's thread. The async save and the database delete share this object's
 * monitor. loadAllClans reads every clan, and its members, from whichever store is active.
 */
package org.zalnovel.clanAscend.managers;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;
import org.zalnovel.clanAscend.objects.ClanMember;

public class DataManager {
    private final ClanAscend plugin;
    /**
     * Fetched once in the constructor and final, so a database manager the plugin creates after
     * this point is never seen here, and isDatabaseEnabled then keeps every call on the file path.
     */
    private final DatabaseManager databaseManager;
    
    public DataManager(ClanAscend plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
    }
    
    /**
     * On the database path this returns before anything is written, because the write is queued on
     * an async task; on the file path the YAML is written before the method returns.
     */
    public void saveClan(Clan clan) {
        if (clan == null) return;
        if (isDatabaseEnabled()) {
            saveClanToDatabase(clan);
        } else {
            saveClanToFile(clan);
        }
    }

    /**
     * The database path touches only the power and max_power columns, but YAML has no partial
     * write, so the file path rewrites the whole clan file.
     */
    public void updateClanPower(Clan clan) {
        if (clan == null) return;
        if (isDatabaseEnabled()) {
            updateClanPowerInDatabase(clan);
        } else {
            saveClanToFile(clan);
        }
    }
    
    /**
     * Both paths run on the caller's thread; the database path waits for the monitor if an async
     * save is in progress.
     */
    public void deleteClan(Clan clan) {
        if (clan == null) return;
        if (isDatabaseEnabled()) {
            deleteClanFromDatabase(clan);
        } else {
            deleteClanFromFile(clan);
        }
    }
    
    /**
     * The executor hands the supplier to Bukkit's async scheduler, so the future completes off the
     * main thread and any callback chained on it also runs there. Both loaders catch their own
     * errors, so a failure shows up as a shorter list rather than as a failed future.
     */
    public CompletableFuture<List<Clan>> loadAllClans() {
        return CompletableFuture.supplyAsync(() -> {
            if (isDatabaseEnabled()) {
                return loadClansFromDatabase();
            } else {
                return loadClansFromFiles();
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    private boolean isDatabaseEnabled() {
        // The database path needs all three checks: enabled in config, a manager present, and a
        // connection made at start. A database that could not be reached at start leaves this run
        // on the YAML files.
        return plugin.getConfig().getBoolean("database.enabled", false) && 
               databaseManager != null && 
               databaseManager.isConnected();
    }

    /**
     * Writes on the caller's thread, so the data is stored when this returns; unlike saveClan it
     * neither takes the monitor nor checks that the clan is still registered.
     */
    public void saveClanSync(Clan clan) {
        if (clan == null) return;
        if (isDatabaseEnabled()) {
            doSaveClanToDatabase(clan);
        } else {
            saveClanToFile(clan);
        }
    }
    
    private void saveClanToDatabase(Clan clan) {
        // The clan object is read later on an async thread, so changes made to it after this call
        // may or may not be part of the save. A clan disbanded before the task runs is gone from
        // the clan manager, and the delete holds the same lock, so the save never writes it back.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                if (plugin.getClanManager().getClan(clan.getId()) == clan) doSaveClanToDatabase(clan);
            }
        });
    }

    /**
     * Upserts the clan row, then rebuilds its member rows. A type of exactly "mysql" gets the ON
     * DUPLICATE KEY syntax and any other value gets ON CONFLICT(id). Each executeUpdate runs on
     * its own, so an error midway leaves the clan row written and the roster deleted or partly
     * reinserted. The error is only logged.
     */
    private void doSaveClanToDatabase(Clan clan) {
        try {
            String dbType = databaseManager.getDatabaseType();

            String clanSql;
            if ("mysql".equals(dbType)) {
                clanSql = "INSERT INTO clans (id, name, tag, leader_uuid, leader_name, description, power, max_power, level, experience, kothcaptures, max_members, color, tag_color, tag_format, tag_style, glow_effect, settings) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "name = VALUES(name), tag = VALUES(tag), leader_uuid = VALUES(leader_uuid), leader_name = VALUES(leader_name), description = VALUES(description), " +
                        "power = VALUES(power), max_power = VALUES(max_power), level = VALUES(level), experience = VALUES(experience), kothcaptures = VALUES(kothcaptures), " +
                        "max_members = VALUES(max_members), color = VALUES(color), tag_color = VALUES(tag_color), tag_format = VALUES(tag_format), " +
                        "tag_style = VALUES(tag_style), glow_effect = VALUES(glow_effect), settings = VALUES(settings)";
            } else {
                clanSql = "INSERT INTO clans (id, name, tag, leader_uuid, leader_name, description, power, max_power, level, experience, kothcaptures, max_members, color, tag_color, tag_format, tag_style, glow_effect, settings) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON CONFLICT(id) DO UPDATE SET " +
                        "name = excluded.name, tag = excluded.tag, leader_uuid = excluded.leader_uuid, leader_name = excluded.leader_name, description = excluded.description, " +
                        "power = excluded.power, max_power = excluded.max_power, level = excluded.level, experience = excluded.experience, kothcaptures = excluded.kothcaptures, " +
                        "max_members = excluded.max_members, color = excluded.color, tag_color = excluded.tag_color, tag_format = excluded.tag_format, " +
                        "tag_style = excluded.tag_style, glow_effect = excluded.glow_effect, settings = excluded.settings";
            }

            // Null leader name becomes "Unknown", null leader UUID and null description become
            // empty strings, so these columns never receive null from this method.
            String safeLeaderName = clan.getLeaderName() != null ? clan.getLeaderName() : "Unknown";

            // The 18 arguments must follow the column order of clanSql exactly; the settings map
            // is stored as a single JSON string.
            databaseManager.executeUpdate(clanSql,
                    clan.getId(), clan.getName(), clan.getTag(),
                    clan.getLeader() != null ? clan.getLeader().toString() : "",
                    safeLeaderName,
                    clan.getDescription() == null ? "" : clan.getDescription(),
                    clan.getPower(), clan.getMaxPower(), clan.getLevel(), clan.getExperience(),
                    clan.getKothCaptures(), clan.getMaxMembers(), clan.getColor(),
                    clan.getTagColor(), clan.getTagFormat(), clan.getTagStyle(), clan.getGlowEffect(),
                    new com.google.gson.Gson().toJson(clan.getSettings()));

            // Deleting every row first and reinserting the current members means a player removed
            // from the clan loses their row without any separate delete.
            String clanId = clan.getId();
            // 1. Delete the old membership list for this clan.
            // This prevents "ghost members" from ever existing.
            databaseManager.executeUpdate("DELETE FROM clan_members WHERE clan_id = ?", clanId);

            // 2. If the clan still has members, add them back.
            if (!clan.getMembers().isEmpty()) {
                // SQL for safe player insertion (ignore if already exists)
                String playerSql = "mysql".equals(dbType)
                        ? "INSERT IGNORE INTO players (player_uuid, last_seen_name) VALUES (?, ?)"
                        : "INSERT OR IGNORE INTO players (player_uuid, last_seen_name) VALUES (?, ?)";
                
                // SQL for inserting the member into the clan's roster
                String memberSql = "mysql".equals(dbType)
                        ? "INSERT INTO clan_members (clan_id, player_uuid, player_name, role, kills, deaths) VALUES (?, ?, ?, ?, ?, ?) " +
                          "ON DUPLICATE KEY UPDATE clan_id = VALUES(clan_id), player_name = VALUES(player_name), role = VALUES(role), kills = VALUES(kills), deaths = VALUES(deaths)"
                        : "INSERT OR REPLACE INTO clan_members (clan_id, player_uuid, player_name, role, kills, deaths) VALUES (?, ?, ?, ?, ?, ?)";

                // The players insert is skipped when the UUID already exists, so this loop never
                // refreshes last_seen_name there; the member name it writes goes to
                // clan_members.player_name instead.
                for (ClanMember member : clan.getMembers()) {
                    UUID memberUuid = member.getPlayerUUID();
                    String role = clan.getMemberRole(memberUuid); // Always get the role from the clan object
                    String memberName = member.getPlayerName();
                    if (memberName == null) memberName = "Unknown";

                    // First, ensure the player exists in the main 'players' table.
                    databaseManager.executeUpdate(playerSql, memberUuid.toString(), memberName);

                    // Then, link them to this clan with their role.
                    databaseManager.executeUpdate(memberSql,
                            clanId, memberUuid.toString(), memberName,
                            role, member.getKills(), member.getDeaths());
                }
            }

        } catch (Exception e) {
            plugin.getLogger().severe("An error occurred during the save of clan " + clan.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * An UPDATE by id changes nothing if the clan row does not exist yet, so a clan never saved
     * gets no power row here. This task neither takes the monitor nor checks that the clan is
     * still registered.
     */
    private void updateClanPowerInDatabase(Clan clan) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                databaseManager.executeUpdate(
                        "UPDATE clans SET power = ?, max_power = ? WHERE id = ?",
                        clan.getPower(), clan.getMaxPower(), clan.getId()
                );
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to update clan power: " + e.getMessage());
            }
        });
    }
    
    /**
     * A fresh YamlConfiguration replaces the file each time, so the file holds only the keys set
     * below. On load, max members is read from settings.maxMembers.
     */
    private void saveClanToFile(Clan clan) {
        File clansFolder = new File(plugin.getDataFolder(), "clans");
        if (!clansFolder.exists()) clansFolder.mkdirs();
        // The file name is the clan id plus ".yml"; loading ignores the file name and reads the id
        // key inside.
        File clanFile = new File(clansFolder, clan.getId() + ".yml");
        FileConfiguration data = new YamlConfiguration();

        // Basic fields
        data.set("id", clan.getId());
        data.set("name", clan.getName());
        data.set("tag", clan.getTag());
        data.set("leader", clan.getLeader() != null ? clan.getLeader().toString() : "");
        data.set("leaderName", clan.getLeaderName());
        data.set("power", clan.getPower());
        data.set("maxPower", clan.getMaxPower());
        data.set("tagColor", clan.getTagColor());
        data.set("tagFormat", clan.getTagFormat());
        data.set("tagStyle", clan.getTagStyle());
        data.set("glowEffect", clan.getGlowEffect());
        data.set("kothCaptures", clan.getKothCaptures());
        
        // Level and Experience
        data.set("level", clan.getLevel());
        data.set("experience", clan.getExperience());

        // --- SAVE MEMBERS LOGIC ---
        // We use a List of Maps to ensure all info is saved
        List<Map<String, Object>> membersList = new ArrayList<>();

        // Each member becomes a map with the keys uuid, name, role, kills and deaths, the same
        // keys clanFromFileConfiguration reads back.
        for (ClanMember member : clan.getMembers()) {
            Map<String, Object> memberData = new HashMap<>();
            memberData.put("uuid", member.getPlayerUUID().toString());
            memberData.put("name", member.getPlayerName());
            // Role comes from the clan object, not the member
            memberData.put("role", clan.getMemberRole(member.getPlayerUUID()));
            memberData.put("kills", member.getKills());
            memberData.put("deaths", member.getDeaths());

            membersList.add(memberData);
        }
        data.set("members", membersList);

        // Each setting is written under a dotted path, so a nested map value becomes a nested
        // section that convertConfigValue turns back into a map on load.
        for (Map.Entry<String, Object> entry : clan.getSettings().entrySet()) {
            data.set("settings." + entry.getKey(), entry.getValue());
        }

        try {
            // An IOException is logged and swallowed, so callers cannot tell a failed save from a
            // successful one.
            data.save(clanFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save clan to file: " + clan.getName());
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized on the same monitor as the async save block, so a queued save cannot run
     * between these two deletes. Member rows go first, then the clan row.
     */
    private synchronized void deleteClanFromDatabase(Clan clan) {
        try {
            // Clean up member links first, then the clan
            databaseManager.executeUpdate("DELETE FROM clan_members WHERE clan_id = ?", clan.getId());
            databaseManager.executeUpdate("DELETE FROM clans WHERE id = ?", clan.getId());
        } catch (SQLException e) {
            plugin.getLogger().warning("Error deleting clan from DB: " + e.getMessage());
        }
    }
    
    private void deleteClanFromFile(Clan clan) {
        File clansFolder = new File(plugin.getDataFolder(), "clans");
        File clanFile = new File(clansFolder, clan.getId() + ".yml");
        // A missing file is a no-op, and the boolean from delete is not checked.
        if (clanFile.exists()) clanFile.delete();
    }
    
    /**
     * The callback fills the list row by row. An exception while reading stops the loop but keeps
     * the clans already added, and the partial list is returned.
     */
    private List<Clan> loadClansFromDatabase() {
        List<Clan> clans = new ArrayList<>();
        try {
            databaseManager.query("SELECT * FROM clans", rs -> {
                try {
                    while (rs.next()) {
                        clans.add(clanFromResultSet(rs));
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Error processing clan result set: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load clans from database: " + e.getMessage());
        }
        return clans;
    }
    
    /**
     * A missing folder or a failed listing gives an empty list. A file that throws is logged and
     * skipped, and one without an id is dropped silently.
     */
    private List<Clan> loadClansFromFiles() {
        List<Clan> clans = new ArrayList<>();
        File clansFolder = new File(plugin.getDataFolder(), "clans");
        if (!clansFolder.exists()) return clans;
        File[] clanFiles = clansFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (clanFiles == null) return clans;
        for (File file : clanFiles) {
            try {
                FileConfiguration data = YamlConfiguration.loadConfiguration(file);
                Clan clan = clanFromFileConfiguration(data);
                if (clan != null) clans.add(clan);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load clan from file: " + file.getName());
                e.printStackTrace();
            }
        }
        return clans;
    }
    
    /**
     * JDBC getInt returns 0 for SQL NULL, so null numeric columns load as 0. Null tag columns fall
     * back to "&6", "" or "none". Gson reads JSON numbers into a Map<String, Object> as Double, so
     * a setting saved as 20 comes back as 20.0.
     */
    private Clan clanFromResultSet(ResultSet rs) throws SQLException {
        // Reads clan data from the DB, then loads its members.
        String id = rs.getString("id");
        String name = rs.getString("name");
        String tag = rs.getString("tag");
        String leaderUuid = rs.getString("leader_uuid");
        String leaderName = rs.getString("leader_name");
        int maxMembers = rs.getInt("max_members");

        Clan clan = new Clan(id, name, tag, leaderUuid, leaderName, maxMembers);
        clan.setDescription(rs.getString("description"));
        clan.setPower(rs.getInt("power"));
        clan.setMaxPower(rs.getInt("max_power"));
        clan.setLevel(rs.getInt("level"));
        clan.setExperience(rs.getInt("experience"));
        clan.setColor(rs.getString("color"));
        clan.setTagColor(rs.getString("tag_color") != null ? rs.getString("tag_color") : "&6");
        clan.setTagFormat(rs.getString("tag_format") != null ? rs.getString("tag_format") : "");
        clan.setTagStyle(rs.getString("tag_style") != null ? rs.getString("tag_style") : "none");
        clan.setGlowEffect(rs.getString("glow_effect") != null ? rs.getString("glow_effect") : "none");
        clan.setKothCaptures(rs.getInt("kothcaptures"));

        String settingsJson = rs.getString("settings");
        // Null, empty and "{}" settings are skipped, leaving whatever settings the Clan
        // constructor created.
        if (settingsJson != null && !settingsJson.isEmpty() && !settingsJson.equals("{}")) {
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> loadedSettings = new com.google.gson.Gson().fromJson(settingsJson, type);
            if (loadedSettings != null) clan.getSettings().putAll(loadedSettings);
        }

        loadMembersForClan(clan); // Always load members directly
        return clan;
    }

    /**
     * Runs one extra query per clan. The LEFT JOIN keeps members with no players row, but their
     * name is then null, because the name is taken from players.last_seen_name and
     * clan_members.player_name is not read.
     */
    private void loadMembersForClan(Clan clan) {
        try {
            String query = "SELECT cm.player_uuid, cm.role, cm.kills, cm.deaths, p.last_seen_online, p.last_seen_name " +
                    "FROM clan_members cm " +
                    "LEFT JOIN players p ON cm.player_uuid = p.player_uuid " +
                    "WHERE cm.clan_id = ?";

            databaseManager.query(query, rs -> {
                try {
                    while (rs.next()) {
                        // A malformed UUID throws here, which ends the loop for this clan with
                        // only the members read so far.
                        UUID playerUUID = UUID.fromString(rs.getString("player_uuid"));
                        String role = rs.getString("role");
                        int kills = rs.getInt("kills");
                        int deaths = rs.getInt("deaths");
                        Timestamp lastSeenOnline = rs.getTimestamp("last_seen_online");

                        // Name comes from players.last_seen_name
                        String playerName = rs.getString("last_seen_name");

                        ClanMember member = new ClanMember(playerUUID, playerName, clan.getId(), role);
                        member.setKills(kills);
                        member.setDeaths(deaths);
                        member.setLastSeenOnline(lastSeenOnline);

                        clan.addMember(member);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Error reading members for clan " + clan.getId() + " from DB: " + e.getMessage());
                }
            }, clan.getId());

        } catch (SQLException e) {
            plugin.getLogger().severe("Could not query members for clan " + clan.getId() + ": " + e.getMessage());
        }
    }


    /**
     * Returns null when the id is missing or empty. Defaults for absent keys: max members 20,
     * power 100, max power 1000, level 1, experience 0, koth captures 0. An invalid leader or
     * member UUID throws, and loadClansFromFiles then skips the whole file.
     */
    private Clan clanFromFileConfiguration(FileConfiguration data) {
        String id = data.getString("id");
        if (id == null || id.isEmpty()) return null;

        String name = data.getString("name");
        String tag = data.getString("tag");
        String leaderStr = data.getString("leader");
        String leaderName = data.getString("leaderName");
        // Fallback
        if (leaderName == null && leaderStr != null && !leaderStr.isEmpty()) {
            // Only used when leaderName was not saved. It asks Bukkit for the offline player's
            // name, which can still be null.
            leaderName = Bukkit.getOfflinePlayer(UUID.fromString(leaderStr)).getName();
        }

        Clan clan = new Clan(id, name, tag, leaderStr, leaderName, data.getInt("settings.maxMembers", 20));
        clan.setPower(data.getInt("power", 100));
        clan.setMaxPower(data.getInt("maxPower", 1000));
        
        // Level and Experience
        clan.setLevel(data.getInt("level", 1));
        clan.setExperience(data.getInt("experience", 0));

        // The contains checks leave the Clan's own default in place when a key is absent, rather
        // than overwriting it with the fallback given to getString.
        if (data.contains("tagColor")) { // Check existence
            clan.setTagColor(data.getString("tagColor", "&6"));
        }
        if (data.contains("tagFormat")) {
            clan.setTagFormat(data.getString("tagFormat", ""));
        }
        if (data.contains("tagStyle")) {
            clan.setTagStyle(data.getString("tagStyle", "none"));
        }
        if (data.contains("glowEffect")) {
            clan.setGlowEffect(data.getString("glowEffect", "none"));
        }
        clan.setKothCaptures(data.getInt("kothCaptures", 0));

        // --- SETTINGS ---
        if (data.isConfigurationSection("settings")) {
            for (String key : Objects.requireNonNull(data.getConfigurationSection("settings")).getKeys(false)) {
                clan.getSettings().put(key, convertConfigValue(data.get("settings." + key)));
            }
        }

        // --- LOAD MEMBERS FROM LIST ---
        List<Map<?, ?>> list = data.getMapList("members");
        // Values are cast straight to String and Integer, so an entry whose uuid is missing or not
        // text throws and the whole file is skipped.
        for (Map<?, ?> memberMap : list) {
            UUID uuid = UUID.fromString((String) memberMap.get("uuid"));
            String memberName = (String) memberMap.get("name");
            String role = (String) memberMap.get("role");

            ClanMember member = new ClanMember(uuid, memberName, id, role);
            member.setKills((Integer) memberMap.get("kills"));
            member.setDeaths((Integer) memberMap.get("deaths"));

            clan.addMember(member);

            // Assign role by UUID
            if (role != null) {
                // Role names match case-insensitively, and roles other than these three add
                // nothing beyond addMember. A member with role "leader" replaces the leader read
                // from the leader key, and if several do, the last one in the list wins.
                if (role.equalsIgnoreCase("officer")) clan.addOfficer(uuid);
                else if (role.equalsIgnoreCase("co-leader")) clan.addCoLeader(uuid);
                else if (role.equalsIgnoreCase("leader")) clan.setLeader(uuid);
            }
        }

        return clan;
    }

    // Turns nested configuration sections into plain maps
    private Object convertConfigValue(Object value) {
        // Recurses into nested sections, so settings a.b: 1 becomes {a={b=1}}. LinkedHashMap keeps
        // the keys in file order.
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, convertConfigValue(section.get(key)));
            }
            return map;
        }
        return value;
    }
}
