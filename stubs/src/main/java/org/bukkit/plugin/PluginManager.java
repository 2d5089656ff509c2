// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Calls each @EventHandler method whose one parameter is the event's type, in the order registered. */
public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
    }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Registers even for a plugin that is not enabled, which Bukkit refuses with
     * IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, annotation.ignoreCancelled()));
        }
    }

    public void unregisterEvents(JavaPlugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                    + handler.plugin().getName() + ": " + cause);
            }
        }
    }
}
