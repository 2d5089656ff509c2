// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
