package org.zalnovel.clanAscend.api;

import java.util.Collection;
import java.util.UUID;

import org.zalnovel.clanAscend.objects.Clan;

/**
 * Read access to clans for other plugins, reached through ClanAscend.getAPI() while the plugin is
 * enabled.
 */
public interface ClanAscendAPI {

    /** A clan by name (any case) or id; null when there is none. */
    Clan getClan(String nameOrId);

    /** The clan the player belongs to; null when the player has none. */
    Clan getPlayerClan(UUID playerUuid);

    Collection<Clan> getAllClans();
}
