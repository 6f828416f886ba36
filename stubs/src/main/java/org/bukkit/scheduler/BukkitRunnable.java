// Stand-in of the Paper API: a Runnable that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }
}
