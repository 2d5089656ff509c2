// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final JavaPlugin owner;
    final Runnable body;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable body, long nextRun, long period) {
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        cancelled = true;
    }
}
