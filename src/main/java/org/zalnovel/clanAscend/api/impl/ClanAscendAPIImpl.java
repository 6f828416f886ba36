/*
 * Answers the public read API by passing each lookup straight to the plugin's ClanManager, which
 * it asks the plugin for on every call instead of keeping a reference. Single lookups hand back
 * the manager's own Clan objects; the full set goes out as a copied list.
 */
package org.zalnovel.clanAscend.api.impl;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.zalnovel.clanAscend.ClanAscend;
import org.zalnovel.clanAscend.api.ClanAscendAPI;
import org.zalnovel.clanAscend.objects.Clan;

public class ClanAscendAPIImpl implements ClanAscendAPI {

    private final ClanAscend plugin;

    public ClanAscendAPIImpl(ClanAscend plugin) {
        this.plugin = plugin;
    }

    @Override
    public Clan getClan(String nameOrId) {
        return plugin.getClanManager().getClan(nameOrId);
    }

    @Override
    public Clan getPlayerClan(UUID playerUuid) {
        return plugin.getClanManager().getPlayerClan(playerUuid);
    }

    @Override
    public Collection<Clan> getAllClans() {
        // A copy: callers must not change the manager's live map.
        return List.copyOf(plugin.getClanManager().getAllClans().values());
    }
}
