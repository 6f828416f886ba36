/*
 * Builds the ranking fresh from all clans on every call, with nothing cached.
 */
package org.zalnovel.clanAscend.managers;

import java.util.Comparator;
import java.util.List;

import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.objects.Clan;

/**
 * Ranks clans for /clan top: by power, ties by level.
 */
public class LeaderboardManager {
    private final ClanAscend plugin;

    public LeaderboardManager(ClanAscend plugin) {
        this.plugin = plugin;
    }

    public List<Clan> getTopClans(int limit) {
        // reversed() covers the whole comparator, so both keys sort descending: power 80, then
        // power 50 at level 5, then power 50 at level 3.
        return plugin.getClanManager().getAllClans().values().stream()
                .sorted(Comparator.comparingInt(Clan::getPower).thenComparingInt(Clan::getLevel).reversed())
                .limit(limit)
                .toList();
    }
}
