// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
