/*
 * Describes a travel target: world name, coordinates, an item price, an optional permission and an
 * icon that defaults to the price's material. The location is built from the server each time it
 * is asked for.
 */
package me.aldato.ghasttaxi.config

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Cel wyprawy. Cena to bezpośrednio `ItemStack`, więc może to być zarówno
 * zwykły przedmiot, jak i przedmiot custom.
 */
data class Destination(
    val key: String,
    val displayName: String,
    val worldName: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val price: ItemStack = ItemStack(Material.DIAMOND, 1),
    val permission: String? = null,
    val description: String = "",
    val icon: Material = price.type,
) {
    /**
     * Returns null when no world with worldName is loaded. No world is loaded or created here.
     */
    fun location(server: Server): Location? =
        server.getWorld(worldName)?.let { Location(it, x, y, z) }

    /**
     * A null, empty or whitespace-only permission lets everyone in. Otherwise the player's
     * permission check decides.
     */
    fun hasAccess(player: Player): Boolean =
        permission.isNullOrBlank() || player.hasPermission(permission)

    /**
     * Shows only the amount and material, so custom item names are not shown. For example, 3
     * GOLD_INGOT gives "3x gold ingot".
     */
    fun formattedPrice(): String = "${price.amount}x ${price.type.name.lowercase().replace('_', ' ')}"
}
