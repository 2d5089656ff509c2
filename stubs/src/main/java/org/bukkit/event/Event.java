// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event;

/** Events that implement Cancellable can be cancelled by a listener. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
