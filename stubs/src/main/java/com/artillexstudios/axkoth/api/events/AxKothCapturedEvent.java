// Stand-in of AxKoth's API: a KoTH was captured (by a player, or by nobody).
package com.artillexstudios.axkoth.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AxKothCapturedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /** The captured hill; the plugin reads its name. */
    public static class Koth {
        private final String name;

        public Koth(String name) {
            this.name = name;
        }

        public String getName() { return name; }
    }

    private final Koth koth;
    private final Player capturer;

    public AxKothCapturedEvent(Koth koth, Player capturer) {
        this.koth = koth;
        this.capturer = capturer;
    }

    public Koth getKoth() { return koth; }
    public Player getCapturer() { return capturer; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
