/*
 * Chunk claims: each claimed chunk, written "world,x,z", maps to the id of the clan that owns it.
 * The map lives in memory and is written whole to claims.yml in the data folder on every change,
 * so claims survive a restart through loadAllClaims.
 */
package org.zalnovel.clanAscend.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * (removed — see below)
 */
public class ClaimManager {

    private final ClanAscend plugin;
    private final File file;
    /**
     * Concurrent because the web panel reads claim counts from its own threads.
     */
    private final Map<String, String> claims = new ConcurrentHashMap<>();

    public ClaimManager(ClanAscend plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "claims.yml");
    }

    /**
     * Clearing first makes a reload replace the map instead of merging into it. Each top-level key
     * is a chunk key as key() writes it, and its string value is the owning clan id.
     */
    public void loadAllClaims() {
        claims.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            claims.put(key, yaml.getString(key));
        }
        plugin.getLogger().info("Loaded " + claims.size() + " claims.");
    }

    /**
     * Checks run in order: officer rank, free chunk, then the limit. The claim is stored and saved
     * only after all pass, so with max 10 a clan holding 10 chunks is refused.
     */
    public void claimChunk(Player player) {
        LanguageManager lang = plugin.getLanguageManager();
        Clan clan = officerClan(player);
        if (clan == null) return;

        Location loc = player.getLocation();
        String key = key(loc);
        if (claims.containsKey(key)) {
            lang.send(player, "claim.already_claimed");
            return;
        }
        // Read on each claim; 10 when the key is absent.
        int max = plugin.getConfig().getInt("claims.max-per-clan", 10);
        if (getClaimCount(clan.getId()) >= max) {
            lang.send(player, "claim.limit_reached", lang.placeholders("max", String.valueOf(max)));
            return;
        }
        // The map changes before save(), which writes the whole map, so the new claim reaches the
        // file.
        claims.put(key, clan.getId());
        save();
        lang.send(player, "claim.claimed", lang.placeholders(
                "x", String.valueOf(loc.getBlockX() >> 4), "z", String.valueOf(loc.getBlockZ() >> 4)));
    }

    public void unclaimChunk(Player player) {
        LanguageManager lang = plugin.getLanguageManager();
        Clan clan = officerClan(player);
        if (clan == null) return;

        Location loc = player.getLocation();
        String key = key(loc);
        // An unclaimed chunk gives null here, which never equals the id, so it gets the same
        // refusal as another clan's chunk.
        if (!clan.getId().equals(claims.get(key))) {
            lang.send(player, "claim.not_your_claim");
            return;
        }
        claims.remove(key);
        save();
        lang.send(player, "claim.unclaimed", lang.placeholders(
                "x", String.valueOf(loc.getBlockX() >> 4), "z", String.valueOf(loc.getBlockZ() >> 4)));
    }

    /**
     * The player's clan when they are an officer or higher; otherwise null, after telling them why.
     */
    private Clan officerClan(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player);
        if (clan == null) {
            plugin.getLanguageManager().send(player, "clan.not_in_clan");
            return null;
        }
        // Only the exact role "member" is refused; every other role value passes.
        if ("member".equals(clan.getMemberRole(player.getUniqueId()))) {
            plugin.getLanguageManager().send(player, "clan.no_permission");
            return null;
        }
        return clan;
    }

    public String getClanIdAt(Location loc) {
        // A null location or world counts as wilderness instead of failing in key().
        if (loc == null || loc.getWorld() == null) return null;
        return claims.get(key(loc));
    }

    public List<String> getClaims(String clanId) {
        List<String> out = new ArrayList<>();
        // Scans every claim on the server; a clan with none gets an empty list.
        claims.forEach((key, owner) -> {
            if (owner.equals(clanId)) out.add(key);
        });
        return out;
    }

    public int getClaimCount(String clanId) {
        return getClaims(clanId).size();
    }

    public void removeAllClaims(String clanId) {
        // removeIf on the values view deletes the matching entries from the map itself. The file
        // is rewritten only when at least one entry was removed.
        if (claims.values().removeIf(owner -> owner.equals(clanId))) {
            save();
        }
    }

    /**
     * Chunk coordinates are block coordinates shifted by 4, which floors negatives as the game does.
     */
    private static String key(Location loc) {
        // Block x -1 gives chunk -1, block x 17 gives 1 and block z 5 gives 0, so a spot at (-1,
        // 5) in world "world" becomes "world,-1,0".
        return loc.getWorld().getName() + "," + (loc.getBlockX() >> 4) + "," + (loc.getBlockZ() >> 4);
    }

    private void save() {
        // A fresh configuration is filled from the map, so claims removed from memory also vanish
        // from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        claims.forEach(yaml::set);
        try {
            yaml.save(file);
        } catch (IOException e) {
            // The in-memory change stays when writing fails, so memory and file differ until a
            // later save succeeds.
            plugin.getLogger().severe("Could not save claims.yml: " + e.getMessage());
        }
    }
}
