package org.zalnovel.clanAscend.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a clan earns points (a KoTH capture, for example). The plugin's own
 * ClanEventListener turns the points into clan experience; other plugins may listen too.
 */
public class ClanPointsAddEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String clanId;
    private final String clanName;
    private final int points;
    private final String reason;

    public ClanPointsAddEvent(String clanId, String clanName, int points, String reason) {
        this.clanId = clanId;
        this.clanName = clanName;
        this.points = points;
        this.reason = reason;
    }

    public String getClanId() {
        return clanId;
    }

    public String getClanName() {
        return clanName;
    }

    public int getPoints() {
        return points;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
