// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Player whoClicked;
    private final ItemStack currentItem;

    public InventoryClickEvent(InventoryView view, Player whoClicked, ItemStack currentItem) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.currentItem = currentItem;
    }

    public InventoryView getView() { return view; }
    /**
     * Typed LivingEntity here, where Bukkit returns HumanEntity.
     */
    public LivingEntity getWhoClicked() { return whoClicked; }
    public ItemStack getCurrentItem() { return currentItem; }
}
