package org.zalnovel.clanAscend.managers;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * The clans in memory. Concurrent maps, because the web panel's threads read them while the main
 * thread changes them.
 */
public class ClanManager {
    private final ClanAscend plugin;
    // Lower-case name -> clan. getAllClans hands out this map itself: the web panel re-keys renames in it.
    private final Map<String, Clan> clans = new ConcurrentHashMap<>();
    // Player -> clan id.
    private final Map<UUID, String> playerClans = new ConcurrentHashMap<>();

    /**
     * Loading runs off the main thread; the maps are filled back on it, and only then are the
     * parts that need clans (placeholders, glows) told through onClansLoaded.
     */
    public ClanManager(ClanAscend plugin) {
        this.plugin = plugin;
        plugin.getDataManager().loadAllClans().whenComplete((loaded, error) -> {
            if (error != null) {
                plugin.getLogger().severe("Could not load clans: " + error.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Clan clan : loaded) {
                    clans.put(key(clan.getName()), clan);
                    for (UUID member : clan.getMemberUUIDs()) {
                        playerClans.put(member, clan.getId());
                    }
                }
                plugin.getLogger().info("Loaded " + loaded.size() + " clan(s).");
                plugin.onClansLoaded();
            });
        });
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public Map<String, Clan> getAllClans() {
        return clans;
    }

    /** By name in any case, else by id. */
    public Clan getClan(String nameOrId) {
        if (nameOrId == null) return null;
        Clan clan = clans.get(key(nameOrId));
        if (clan != null) return clan;
        for (Clan c : clans.values()) {
            if (c.getId().equals(nameOrId)) return c;
        }
        return null;
    }

    public Clan getPlayerClan(UUID uuid) {
        return uuid == null ? null : getClan(playerClans.get(uuid));
    }

    public Clan getPlayerClan(Player player) {
        return getPlayerClan(player.getUniqueId());
    }

    public void setPlayerClan(UUID uuid, String clanId) {
        if (clanId == null) playerClans.remove(uuid);
        else playerClans.put(uuid, clanId);
    }

    /** A clan without a leader, as the web panel creates it. */
    public Clan createClan(String name, String tag) {
        return register(new Clan(UUID.randomUUID().toString(), name, tag, "", null, defaultMaxMembers()));
    }

    public Clan createClan(Player leader, String name, String tag) {
        Clan clan = new Clan(UUID.randomUUID().toString(), name, tag,
                leader.getUniqueId().toString(), leader.getName(), defaultMaxMembers());
        setPlayerClan(leader.getUniqueId(), clan.getId());
        return register(clan);
    }

    private int defaultMaxMembers() {
        return plugin.getConfig().getInt("clans.default-max-members", 20);
    }

    private Clan register(Clan clan) {
        clans.put(key(clan.getName()), clan);
        saveClan(clan);
        return clan;
    }

    /**
     * Removes the clan everywhere it is known: maps, player index, storage, claims and the stealth
     * queue, then tells its online members.
     */
    public void disbandClan(Clan clan, String by) {
        clans.values().remove(clan);
        playerClans.values().removeIf(clan.getId()::equals);
        plugin.getDataManager().deleteClan(clan);
        if (plugin.getClaimManager() != null) plugin.getClaimManager().removeAllClaims(clan.getId());
        if (plugin.getSecurityManager() != null) plugin.getSecurityManager().clearClan(clan.getId());
        LanguageManager lang = plugin.getLanguageManager();
        for (UUID uuid : clan.getMemberUUIDs()) {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                lang.send(online, "clan.disbanded", lang.placeholders("clan", clan.getName(), "player", by));
            }
        }
        plugin.getLogger().info("Clan " + clan.getName() + " disbanded by " + by + ".");
    }

    public void saveClan(Clan clan) {
        plugin.getDataManager().saveClan(clan);
    }

    public void saveAllClansSync() {
        for (Clan clan : clans.values()) {
            plugin.getDataManager().saveClanSync(clan);
        }
    }

    public boolean isAllied(Clan a, Clan b) {
        return a != null && b != null && a.isAlliedWith(b.getId());
    }

    /** Null when claims are off or nobody claimed the chunk. */
    public Clan getClanAtLocation(Location location) {
        ClaimManager claims = plugin.getClaimManager();
        return claims == null ? null : getClan(claims.getClanIdAt(location));
    }

    /** Plain length: colour codes count as characters. */
    public boolean isValidTag(String tag) {
        int length = tag == null ? 0 : tag.length();
        return length >= plugin.getConfig().getInt("clans.tag-min-length", 2)
                && length <= plugin.getConfig().getInt("clans.tag-max-length", 6);
    }

    /** The caller checks first that no other clan has the new name. */
    public void renameClan(Clan clan, String newName) {
        clans.remove(key(clan.getName()));
        clan.setName(newName);
        clans.put(key(newName), clan);
    }
}
