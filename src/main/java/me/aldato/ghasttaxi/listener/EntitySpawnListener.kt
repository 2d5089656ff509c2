/*
 * Cancels events for two purposes: blocking naturally spawned ghasts near taxi NPCs, and making
 * taxi ghasts immune to damage. Neither handler keeps any state of its own. Both read it through
 * the config, the NPC manager and the taxi service on every event.
 */
package me.aldato.ghasttaxi.listener

import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.service.NPCManager
import me.aldato.ghasttaxi.service.TaxiService

import org.bukkit.entity.EntityType
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.EntityDamageEvent

class EntitySpawnListener(
    private val configManager: ConfigManager,
    private val npcManager: NPCManager,
    private val taxiService: TaxiService,
) : Listener {

    /**
     * Blokada naturalnych ghastów: jeśli naturalny spawn wypada zbyt blisko
     * któregoś NPC taksówkarza — anulujemy.
     */
    @EventHandler(ignoreCancelled = true)
    fun onNaturalGhastSpawn(event: CreatureSpawnEvent) {
        // Settings are read fresh on each spawn rather than cached in a field.
        val settings = configManager.config.settings
        if (!settings.preventNaturalGhastsNearNpcs) return
        if (event.entityType != EntityType.GHAST) return
        // Only the NATURAL and DEFAULT spawn reasons are blocked. Any other reason, such as
        // SPAWNER or CUSTOM, is left alone.
        if (event.spawnReason != CreatureSpawnEvent.SpawnReason.NATURAL &&
            event.spawnReason != CreatureSpawnEvent.SpawnReason.DEFAULT
        ) return

        // Any NPC within naturalGhastBlockRadius of the spawn point is enough to block it. Which
        // NPC it is does not matter.
        val nearbyNpc = npcManager.findNearbyNpc(event.location, settings.naturalGhastBlockRadius)
        if (nearbyNpc != null) {
            event.isCancelled = true
        }
    }

    /**
     * Ghasty-taksówki są nieśmiertelne.
     */
    @EventHandler(ignoreCancelled = true)
    fun onTaxiGhastDamage(event: EntityDamageEvent) {
        // Every damage cause is cancelled, not only attacks.
        if (taxiService.isTaxiGhast(event.entity)) {
            event.isCancelled = true
        }
    }
}
