/*
 * Keeps an in-memory registry of villager captains, which are recognised by a persistent-data tag
 * rather than by the map itself. Villagers that are spawned or found again are tagged, named from
 * the config and frozen in place, and their UUIDs are mapped to TaxiNPC records. loadExistingNpcs
 * rebuilds the map by scanning the loaded worlds, and getNpc adds any tagged villager the map is
 * still missing. A repeating task starts when the manager is built and turns each captain toward
 * the nearest player until shutdown cancels it.
 */
package me.aldato.ghasttaxi.service

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import me.aldato.ghasttaxi.GhastTaxiPlugin
import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.model.TaxiNPC
import me.aldato.ghasttaxi.util.MessageUtils

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType
import org.bukkit.scheduler.BukkitTask

class NPCManager(
    private val plugin: GhastTaxiPlugin,
    private val configManager: ConfigManager,
) {
    /**
     * The tag marks an entity as a captain, and the stored name lets the record be rebuilt after a
     * restart.
     */
    private val npcTagKey = NamespacedKey(plugin, "sky_captain")
    private val npcNameKey = NamespacedKey(plugin, "sky_captain_name")

    /**
     * The map is keyed by villager UUID, and entries leave it only through clear, so each use
     * resolves the UUID back to a live entity.
     */
    private val npcs = ConcurrentHashMap<UUID, TaxiNPC>()

    // Turns every captain towards the closest player twice a second
    private val facingTask: BukkitTask = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
        updateNpcFacing()
    }, 0L, 10L)

    fun loadExistingNpcs() {
        // Clearing first drops entities that no longer exist, but only villagers in currently
        // loaded worlds are found again.
        npcs.clear()
        plugin.server.worlds.forEach { world ->
            world.entities.filterIsInstance<Villager>()
                .filter { isTaxiNpc(it) }
                .forEach { villager ->
                    val name = villager.persistentDataContainer.get(npcNameKey, PersistentDataType.STRING) ?: "Captain"
                    // Configuring the villager again applies the current config, so a reload
                    // updates existing captains.
                    configureNpc(villager, name)
                    npcs[villager.uniqueId] = TaxiNPC(villager.uniqueId, name)
                }
        }
    }

    fun reload() {
        loadExistingNpcs()
    }

    fun createNpc(player: Player, name: String): TaxiNPC {
        val spawnLocation = player.location.clone().apply {
            // Subtracting 180 degrees makes the captain face its creator; for example, a player at
            // yaw 90 produces a captain at yaw -90.
            yaw = player.location.yaw - 180.0f
            pitch = 0.0f
        }
        // The consumer runs before the villager enters the world, so the entity never appears
        // untagged.
        val villager = player.world.spawn(spawnLocation, Villager::class.java) { spawned ->
            tagNpc(spawned, name)
            configureNpc(spawned, name)
        }
        val npc = TaxiNPC(villager.uniqueId, name)
        npcs[npc.entityId] = npc
        plugin.logger.info("Created Sky Captain '$name' at ${player.world.name} ${spawnLocation.blockX} ${spawnLocation.blockY} ${spawnLocation.blockZ}")
        return npc
    }

    fun getNpc(entity: Entity?): TaxiNPC? {
        val villager = entity as? Villager ?: return null
        if (!isTaxiNpc(villager)) return null

        val name = villager.persistentDataContainer.get(npcNameKey, PersistentDataType.STRING) ?: "Captain"
        // computeIfAbsent registers tagged villagers missed by the last scan, while existing
        // entries keep their name.
        return npcs.computeIfAbsent(villager.uniqueId) { TaxiNPC(villager.uniqueId, name) }
    }

    fun getEntity(npc: TaxiNPC): Villager? {
        return Bukkit.getEntity(npc.entityId) as? Villager
    }

    fun findNearbyNpc(location: Location, radius: Double): TaxiNPC? {
        val world = location.world ?: return null
        // Captains that are unloaded, dead or in another world are skipped, and squared distances
        // avoid a square root, so a radius of 5 compares against 25.
        return npcs.values.mapNotNull { npc ->
            getEntity(npc)?.takeIf { it.world.uid == world.uid && !it.isDead }?.let { npc to it.location }
        }.filter { (_, npcLocation) ->
            npcLocation.distanceSquared(location) <= radius * radius
        }.minByOrNull { (_, npcLocation) ->
            npcLocation.distanceSquared(location)
        }?.first
    }

    fun isTaxiNpc(entity: Entity): Boolean {
        val villager = entity as? Villager ?: return false
        return villager.persistentDataContainer.has(npcTagKey, PersistentDataType.BYTE)
    }

    /**
     * Returns a new list sorted by name, ignoring case.
     */
    fun getAll(): List<TaxiNPC> = npcs.values.sortedBy { it.name.lowercase() }

    fun shutdown() {
        facingTask.cancel()
    }

    private fun tagNpc(villager: Villager, name: String) {
        villager.persistentDataContainer.set(npcTagKey, PersistentDataType.BYTE, 1)
        villager.persistentDataContainer.set(npcNameKey, PersistentDataType.STRING, name)
    }

    private fun configureNpc(villager: Villager, npcName: String) {
        val npcConfig = configManager.config.npc
        tagNpc(villager, npcName)
        villager.customName = MessageUtils.format(npcConfig.displayFormat, mapOf("name" to npcName))
        villager.isCustomNameVisible = true
        villager.profession = npcConfig.profession
        villager.isGlowing = npcConfig.glowing
        villager.isInvulnerable = npcConfig.invulnerable
        villager.isSilent = npcConfig.silent
        villager.isCollidable = npcConfig.collidable
        // With AI and gravity off, the captain stays fixed where it was placed, and
        // removeWhenFarAway set to false stops it from despawning.
        villager.setAI(false)
        villager.canPickupItems = false
        villager.removeWhenFarAway = false
        villager.setGravity(false)
    }

    private fun updateNpcFacing() {
        val maxDistance = configManager.config.settings.npcSearchRadius
        val threshold = maxDistance * maxDistance

        npcs.values.forEach { npc ->
            val entity = getEntity(npc) ?: return@forEach
            val nearestPlayer = plugin.server.onlinePlayers
                .asSequence()
                .filter { it.world.uid == entity.world.uid }
                .filter { !it.isDead }
                .map { it to it.location.distanceSquared(entity.location) }
                .filter { (_, distance) -> distance <= threshold }
                .minByOrNull { (_, distance) -> distance }
                ?.first ?: return@forEach

            // The yaw comes from the vector between the captain and the player's eyes, and the
            // pitch is then forced to 0 to keep the head level.
            val yaw = entity.location
                .clone()
                .setDirection(nearestPlayer.eyeLocation.toVector().subtract(entity.location.toVector()))
                .yaw
            entity.setRotation(yaw, 0.0f)
        }
    }
}
