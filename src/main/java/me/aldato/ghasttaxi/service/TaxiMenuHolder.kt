package me.aldato.ghasttaxi.service

import java.util.UUID

import org.bukkit.Bukkit
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class TaxiMenuHolder(
    val npcId: UUID
) : InventoryHolder {

    private var inventory: Inventory? = null

    /**
     * Keeps this inventory so getInventory returns it rather than creating a fresh nine-slot one
     * on each call.
     */
    fun bind(inventory: Inventory) {
        this.inventory = inventory
    }

    // Falls back to a fresh, unbound inventory when none has been bound yet
    override fun getInventory(): Inventory =
        inventory ?: Bukkit.createInventory(this, 9)
}
