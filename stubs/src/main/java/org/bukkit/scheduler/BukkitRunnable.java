// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
