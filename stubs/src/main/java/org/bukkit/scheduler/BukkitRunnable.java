// Stand-in for the server API's runnable that schedules itself and can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public void cancel() { task.cancel(); }

    public BukkitTask runTask(Plugin plugin) { return task = Bukkit.getScheduler().schedule(this, 1, 0); }

    /**
     * Runs on the ticking thread, unlike the server API, which uses a separate thread.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin) { return runTask(plugin); }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().schedule(this, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return runTaskTimer(plugin, delay, period);
    }
}
