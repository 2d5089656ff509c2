// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/** Holds its own copies of the stacks put in; getItem and getContents give the live ones. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public InventoryType getType() { return type; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public ItemStack[] getContents() { return items.clone(); }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null stack throws NullPointerException here; Bukkit rejects it with
            // IllegalArgumentException.
            int remaining = stacks[i].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                    ItemStack here = items[slot];
                    if (pass == 0 && (here == null || !here.isSimilar(stacks[i]))) continue;
                    if (pass == 1 && here != null) continue;
                    if (here == null) {
                        here = stacks[i].clone();
                        here.setAmount(0);
                        items[slot] = here;
                    }
                    // Every stack tops out at 64 here, where Bukkit uses each material's own
                    // maximum, such as 1 for tools or 16 for ender pearls.
                    int moved = Math.min(remaining, ItemStack.MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack left = stacks[i].clone();
                left.setAmount(remaining);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }
}
