// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "Inventory", InventoryType.PLAYER);
    }
}
