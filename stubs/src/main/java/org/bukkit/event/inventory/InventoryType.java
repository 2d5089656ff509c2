// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER
}
