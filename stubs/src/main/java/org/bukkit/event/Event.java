// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event;

/** Any event can be cancelled here; the host reads it back where the real one would. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
