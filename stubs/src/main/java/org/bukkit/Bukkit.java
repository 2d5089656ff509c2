// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.event.inventory.InventoryType;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server newServer) {
        // A second server replaces the first here, unlike Bukkit, which throws once a server is
        // already set.
        server = newServer;
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, "Chest");
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title, InventoryType.CHEST);
    }
}
