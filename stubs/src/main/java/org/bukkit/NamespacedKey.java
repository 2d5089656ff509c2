// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(JavaPlugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase();
        // Invalid key characters pass here, while Bukkit throws for them.
        this.key = key.toLowerCase();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
