// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
    private final InventoryView view;

    public InventoryDragEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }
}
