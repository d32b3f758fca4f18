// Stand-in for the server API's scheduler: the host advances ticks; async tasks run on the ticking thread too, so runs repeat.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }

    /**
     * A delay under one tick runs on the next tick; a period of 0 runs once.
     */
    public BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) continue;
            // A period of 0 runs once here, while CraftBukkit's timers repeat every tick for a
            // period of 0.
            if (task.period > 0) task.nextTick += task.period;
            else task.cancel();
            task.runnable.run();
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void cancelTasks() { tasks.forEach(BukkitTask::cancel); }
}
