package org.zalnovel.clanAscend.objects;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * One player's membership record. The role given here is only a hint for Clan.addMember; once the
 * member is in a clan, the clan's leader and rank sets decide the role.
 */
public class ClanMember {
    private final UUID playerUUID;
    private final String playerName;
    private final String role;
    private int kills;
    private int deaths;
    private Timestamp lastSeenOnline;

    /**
     * The clan id is accepted because the storage loaders pass it, but a member is always reached
     * through its clan, so it is not kept.
     */
    public ClanMember(UUID playerUUID, String playerName, String clanId, String role) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.role = role;
    }

    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    public String getRole() { return role; }
    public int getKills() { return kills; }
    public void setKills(int kills) { this.kills = kills; }
    public int getDeaths() { return deaths; }
    public void setDeaths(int deaths) { this.deaths = deaths; }
    public void setLastSeenOnline(Timestamp lastSeenOnline) { this.lastSeenOnline = lastSeenOnline; }
}
