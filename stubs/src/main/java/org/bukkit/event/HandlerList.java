// Stand-in of the Paper API: the handlers of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    /** Every list, so a stopped server can empty them all (they live in static fields). */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private volatile RegisteredListener[] handlers = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = new ArrayList<>(List.of(handlers));
        list.add(listener);
        // Stable sort: same priority keeps registration order.
        list.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers = list.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers; }

    public static void unregisterAll() {
        for (HandlerList h : ALL) h.handlers = new RegisteredListener[0];
    }
}
