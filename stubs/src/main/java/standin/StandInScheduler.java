// Stand-in of the Paper server: sync tasks run on the main thread in tick order, async ones on a worker pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Ticks move only when the host calls tick(), unlike Paper, which advances them on its own
     * about twenty times a second, so a delay here counts those calls rather than real time.
     */
    private long currentTick;
    private int nextId = 1;
    /** Async runs in flight; settle waits for them. */
    private int running;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean sync, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }

        void runGuarded() {
            try {
                body.run();
            } catch (Throwable t) {
                server.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " v"
                        + owner.getPluginMeta().getVersion() + " generated an exception", t);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // A disabled plugin gets an IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, body, sync, currentTick + Math.max(0, delay), period);
        tasks.add(t);
        notifyAll();
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, false, 0, -1); }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks)) if (t.owner == plugin) t.cancel();
    }

    /** Runs off the main thread now, outside the task list (the console's chat line). */
    Future<?> async(Runnable r) {
        return pool.submit(r);
    }

    /** Runs the tasks due by the current tick; async ones are handed to the pool. True when any ran. */
    private boolean runDue() {
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(t -> t.due <= currentTick).sorted(Comparator.comparingLong((Task t) -> t.due)
                    .thenComparingInt(t -> t.id)).toList();
            for (Task t : due) {
                if (t.period > 0) t.due = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) {
                t.runGuarded();
                continue;
            }
            synchronized (this) {
                running++;
            }
            pool.execute(() -> {
                try {
                    t.runGuarded();
                } finally {
                    synchronized (StandInScheduler.this) {
                        running--;
                        StandInScheduler.this.notifyAll();
                    }
                }
            });
        }
        return !due.isEmpty();
    }

    /**
     * Runs due tasks until none are left for this tick; with waitAsync, also until async runs are done
     * (they may schedule sync work back). Gives up waiting after 30 seconds, so a stuck task cannot hang the host.
     */
    void settle(boolean waitAsync) {
        long deadline = System.currentTimeMillis() + 30_000;
        for (int rounds = 0; rounds < 10_000; rounds++) {
            if (runDue()) continue;
            synchronized (this) {
                boolean dueNow = tasks.stream().anyMatch(t -> t.due <= currentTick);
                if (dueNow) continue;
                if (!waitAsync || running == 0) return;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    server.getLogger().warning("Async tasks still running after 30 seconds; going on");
                    return;
                }
                try {
                    wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void tick(boolean waitAsync) {
        synchronized (this) {
            currentTick++;
        }
        settle(waitAsync);
    }

    void shutdown() {
        synchronized (this) {
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
