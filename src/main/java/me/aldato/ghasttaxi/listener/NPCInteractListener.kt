/*
 * Connects player input to the taxi service. Right-clicking a known NPC opens the taxi menu, and
 * clicks inside that menu are passed on as choices. Any view whose top inventory is held by
 * TaxiMenuHolder becomes read-only, because both clicks and drags are cancelled.
 */
package me.aldato.ghasttaxi.listener

import me.aldato.ghasttaxi.service.NPCManager
import me.aldato.ghasttaxi.service.TaxiMenuHolder
import me.aldato.ghasttaxi.service.TaxiService

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerInteractEntityEvent

class NPCInteractListener(
    private val npcManager: NPCManager,
    private val taxiService: TaxiService,
) : Listener {

    @EventHandler(ignoreCancelled = true)
    fun onNpcInteract(event: PlayerInteractEntityEvent) {
        // Entities the NPC manager does not know keep their normal interaction.
        val npc = npcManager.getNpc(event.rightClicked) ?: return
        // Blokujemy domyślne zachowanie interakcji z entity.
        event.isCancelled = true
        taxiService.openTaxiMenu(event.player, npc)
    }

    @EventHandler(ignoreCancelled = true)
    fun onMenuClick(event: InventoryClickEvent) {
        // The check uses the top inventory, so clicks in the player's own inventory are also
        // cancelled while the menu is open.
        val holder = event.view.topInventory.holder as? TaxiMenuHolder ?: return
        // The click is cancelled before the player and item checks, so even clicks that are not
        // passed on cannot move items.
        event.isCancelled = true
        val player = event.whoClicked as? Player ?: return
        // The service gets the clicked ItemStack, not the slot, to tell which choice was made.
        val clicked = event.currentItem ?: return
        taxiService.handleMenuClick(player, holder, clicked)
    }

    @EventHandler(ignoreCancelled = true)
    fun onMenuDrag(event: InventoryDragEvent) {
        // Drags are only cancelled. The service never sees them.
        if (event.view.topInventory.holder is TaxiMenuHolder) {
            event.isCancelled = true
        }
    }
}
