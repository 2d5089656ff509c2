// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's ticks: a task asked for at tick t with delay d runs first at t + max(d, 1). */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** One tick: every task that is due runs once. */
    public void heartbeat() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) continue;
            try {
                task.body.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[WARNING] Task of " + task.owner.getName() + " threw " + e);
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancel();
            }
        }
    }
}
