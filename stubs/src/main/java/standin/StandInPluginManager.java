// Stand-in of the Paper server: finds plugins, registers @EventHandler methods and calls events by priority.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return server.plugins().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException, a
        // RuntimeException that is not an IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            registerEvent(type, listener, eh.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    /** A handler of a subclass sharing its parent's HandlerList only sees events of that subclass, as in Bukkit. */
    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        EventExecutor typed = (l, e) -> {
            if (event.isInstance(e)) executor.execute(l, e);
        };
        handlerList(event).register(new RegisteredListener(listener, typed, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the parent class
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException here instead of IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /** Paper's thread rules: async events off the main thread, the others on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener rl : event.getHandlers().getRegisteredListeners()) {
            if (!rl.getPlugin().isEnabled()) continue;
            try {
                rl.callEvent(event);
            } catch (EventException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + rl.getPlugin().getName()
                        + " v" + rl.getPlugin().getPluginMeta().getVersion(), e.getCause());
            } catch (Throwable t) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + rl.getPlugin().getName()
                        + " v" + rl.getPlugin().getPluginMeta().getVersion(), t);
            }
        }
    }
}
