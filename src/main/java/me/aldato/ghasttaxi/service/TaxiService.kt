/*
 * Runs ghast taxi rides from a chest menu shown near an NPC to landing. The chosen destination's
 * key is stored on each menu item, read back by handleMenuClick and passed to startRide. startRide
 * checks the request, charges items, spawns a tagged ghast carrying the player, records an
 * ActiveRide in activeRides and ghastIndex, and schedules a FlightTask with this service and the
 * ride. completeRide, forceEarlyLandingTimeout and stopRide each go through cleanupRide, which
 * cancels the task and drops both map entries together. shutdown stops every ride, closes open
 * menus, then removes any remaining tagged ghasts.
 */
package me.aldato.ghasttaxi.service

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

import me.aldato.ghasttaxi.GhastTaxiPlugin
import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.config.Destination
import me.aldato.ghasttaxi.model.ActiveRide
import me.aldato.ghasttaxi.model.RidePhase
import me.aldato.ghasttaxi.model.TaxiNPC
import me.aldato.ghasttaxi.util.LocationUtils
import me.aldato.ghasttaxi.util.MessageUtils
import me.aldato.ghasttaxi.util.ParticleUtils

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.util.Vector

/**
 * The two public dependencies are reachable from outside; npcManager is used only to find NPCs and
 * their entities.
 */
class TaxiService(
    val plugin: GhastTaxiPlugin,
    val configManager: ConfigManager,
    private val npcManager: NPCManager
) {

    /**
     * Marks menu items with the destination key, which handleMenuClick reads to know what was
     * clicked; filler and close items lack it.
     */
    private val destinationKey = NamespacedKey(plugin, "destination")
    /**
     * BYTE tag set on every spawned taxi; isTaxiGhast and cleanupOrphanedGhasts recognise taxis
     * only by this tag.
     */
    private val ghastTagKey = NamespacedKey(plugin, "taxi_ghast")
    /**
     * Owner UUID as a string, written at spawn and not read anywhere in this class.
     */
    private val ownerTagKey = NamespacedKey(plugin, "taxi_owner")

    /**
     * Keyed by player UUID, so a player has at most one ride; startRide refuses a second while an
     * entry exists.
     */
    private val activeRides = ConcurrentHashMap<UUID, ActiveRide>()
    /**
     * Reverse lookup from ghast UUID to player UUID, kept in step with activeRides so
     * cancelRideByGhast can find the ride.
     */
    private val ghastIndex = ConcurrentHashMap<UUID, UUID>()
    /**
     * Epoch millis until which a player may not start another ride; entries are overwritten on
     * each start and never removed.
     */
    private val cooldowns = ConcurrentHashMap<UUID, Long>()

    /**
     * The default argument is evaluated at call time, searching around the player's current
     * location; returns false after a denied sound when no NPC or no destination exists.
     */
    fun openTaxiMenu(
        player: Player,
        npc: TaxiNPC? = npcManager.findNearbyNpc(player.location, configManager.config.settings.npcSearchRadius)
    ): Boolean {
        if (npc == null) {
            player.sendMessage(configManager.message("must-be-near-npc"))
            playDeniedSound(player)
            return false
        }

        // Sorting by lowercased display name keeps slot order stable and case-insensitive.
        val destinations = configManager.config.destinations.values
            .sortedBy { it.displayName.lowercase() }

        if (destinations.isEmpty()) {
            player.sendMessage(configManager.message("no-destinations"))
            playDeniedSound(player)
            return false
        }

        // The holder keeps the NPC's entity id so a later click can re-resolve the NPC; it is
        // created before the inventory and bound to it afterwards.
        val holder = TaxiMenuHolder(npc.entityId)
        val inventory = Bukkit.createInventory(holder, configManager.config.gui.rows * 9, MessageUtils.colorize(configManager.config.gui.title))
        holder.bind(inventory)

        // Destinations past the slot count are not shown; with 3 rows there are 27 slots, so of 30
        // destinations only the first 27 in sorted order appear, in slots 0 to 26.
        val slots = configManager.config.gui.rows * 9
        destinations.take(slots).forEachIndexed { slot, destination ->
            inventory.setItem(slot, buildDestinationItem(player, destination))
        }
        // Filler only fills null slots; the close button is placed afterwards and overwrites
        // closeSlot even if a destination item sits there.
        fillEmptySlots(inventory)
        placeCloseButton(inventory)
        player.openInventory(inventory)
        return true
    }

    fun handleMenuClick(player: Player, holder: TaxiMenuHolder, item: ItemStack) {
        // Only the close button is a barrier, so any barrier click just closes the menu.
        if (item.type == Material.BARRIER) {
            player.closeInventory()
            return
        }

        val meta = item.itemMeta ?: return
        // Items without the destination tag, such as filler, are ignored.
        val destinationName = meta.persistentDataContainer.get(destinationKey, PersistentDataType.STRING) ?: return
        // A TaxiNPC built only from the stored id is used to find the live entity, which is then
        // mapped back through getNpc; a null at either step ends with the must-be-near-npc
        // message.
        val npc = npcManager.getEntity(TaxiNPC(holder.npcId, ""))?.let(npcManager::getNpc)
        if (npc == null) {
            player.closeInventory()
            player.sendMessage(configManager.message("must-be-near-npc"))
            return
        }

        // The menu closes whatever the outcome, before any failure message is sent.
        player.closeInventory()
        handleStartResult(player, startRide(player, npc, destinationName))
    }

    fun handleStartResult(player: Player, result: TaxiStartResult) {
        when (result) {
            // Success needs nothing here because startRide already sends flight-started.
            TaxiStartResult.Started -> Unit
            is TaxiStartResult.Failed -> {
                player.sendMessage(configManager.message(result.messageKey, result.placeholders))
                playDeniedSound(player)
            }
        }
    }

    /**
     * Checks run cheapest first: running ride, destination, access, NPC distance, worlds, flight
     * distance, cooldown, funds, landing spot. Only then are the ghast spawned, items taken and
     * the player mounted, and each later failure undoes the steps before it. The parameter shadows
     * the destinationKey property inside this method.
     */
    fun startRide(player: Player, npc: TaxiNPC, destinationKey: String): TaxiStartResult {
        if (activeRides.containsKey(player.uniqueId)) {
            return TaxiStartResult.Failed("flight-in-progress")
        }

        val destination = configManager.config.destinations[destinationKey]
            ?: return TaxiStartResult.Failed("destination-not-found", mapOf("destination" to destinationKey))

        if (!destination.hasAccess(player)) {
            return TaxiStartResult.Failed("destination-locked", mapOf("destination" to destination.displayName))
        }

        val npcEntity = npcManager.getEntity(npc) ?: return TaxiStartResult.Failed("must-be-near-npc")
        // Squared values avoid a square root; radius 5 gives 25, so a player 6 blocks away (36) is
        // refused.
        val npcRadiusSquared = configManager.config.settings.npcSearchRadius.let { it * it }
        if (npcEntity.location.world?.uid != player.world.uid || npcEntity.location.distanceSquared(player.location) > npcRadiusSquared) {
            return TaxiStartResult.Failed("must-be-near-npc")
        }

        val destinationLocation = destination.location(plugin.server) ?: return TaxiStartResult.Failed("invalid-location")
        // The world check must come first because Location.distance throws for locations in
        // different worlds.
        if (destinationLocation.world?.uid != npcEntity.world.uid) {
            return TaxiStartResult.Failed("different-world", mapOf("destination" to destination.displayName))
        }

        if (npcEntity.location.distance(destinationLocation) > configManager.config.settings.maxFlightDistance) {
            return TaxiStartResult.Failed("destination-too-far", mapOf("destination" to destination.displayName))
        }

        val cooldownUntil = cooldowns[player.uniqueId]
        if (cooldownUntil != null && cooldownUntil > System.currentTimeMillis()) {
            // Remaining time rounds down but never below 1; 2500 ms left shows 2, and 300 ms left
            // shows 1 instead of 0.
            val secondsLeft = ((cooldownUntil - System.currentTimeMillis()) / 1000.0).toInt().coerceAtLeast(1)
            return TaxiStartResult.Failed("flight-cooldown", mapOf("cooldown" to secondsLeft.toString()))
        }

        // Checked before spawning so a player who cannot pay never causes a ghast to appear;
        // takePayment checks again.
        if (!hasPayment(player, destination.price)) {
            return TaxiStartResult.Failed("insufficient-funds", mapOf("price" to destination.formattedPrice()))
        }

        val landingSpot = LocationUtils.safeLandingSpot(
            target = destinationLocation,
            radius = configManager.config.settings.safeLandingRadius
        ) ?: return TaxiStartResult.Failed("invalid-location")

        // The ghast is spawned before charging, so a failed charge only has to remove it.
        val ghast = spawnTaxiGhast(npcEntity.location, player.uniqueId) ?: return TaxiStartResult.Failed("ride-failed")
        if (!takePayment(player, destination.price)) {
            ghast.remove()
            return TaxiStartResult.Failed("insufficient-funds", mapOf("price" to destination.formattedPrice()))
        }

        // If mounting fails the items already taken are given back before the ghast is removed.
        if (!ghast.addPassenger(player)) {
            refundPayment(player, destination.price)
            ghast.remove()
            return TaxiStartResult.Failed("ride-failed")
        }

        // Cruise height sits above the higher endpoint; NPC at y 64, landing at y 80 and
        // cruiseHeight 20 give cruiseY 100.
        val ride = ActiveRide(
            playerId = player.uniqueId,
            ghastId = ghast.uniqueId,
            npcId = npc.entityId,
            destination = destination,
            origin = npcEntity.location.clone(),
            landingLocation = landingSpot,
            cruiseY = max(npcEntity.location.y, landingSpot.y) + configManager.config.settings.cruiseHeight
        )

        // Both maps are filled before the task is scheduled, so the ride can be found from either
        // UUID by the time the task runs.
        activeRides[player.uniqueId] = ride
        ghastIndex[ghast.uniqueId] = player.uniqueId
        // The cooldown starts at takeoff, not arrival; 30 seconds gives now plus 30000 ms.
        cooldowns[player.uniqueId] = System.currentTimeMillis() + (configManager.config.settings.cooldownSeconds * 1000L)

        ParticleUtils.spawnTakeoff(ghast.location, configManager.config.particles)
        playSound(ghast.location, configManager.config.sounds.takeoff)
        // Zero delay, repeating every flightTickInterval ticks; the handle is kept on the ride so
        // cleanupRide can cancel it.
        ride.task = FlightTask(this, ride).runTaskTimer(plugin, 0L, configManager.config.settings.flightTickInterval)
        player.sendMessage(configManager.message("flight-started", mapOf("destination" to destination.displayName)))
        plugin.logger.info("Started flight for ${player.name} to ${destination.key}.")
        return TaxiStartResult.Started
    }

    fun completeRide(ride: ActiveRide) {
        // Player and ghast are looked up before cleanup, and cleanup runs first so the flight task
        // stops before the player is moved.
        val player = Bukkit.getPlayer(ride.playerId)
        val ghast = Bukkit.getEntity(ride.ghastId) as? LivingEntity
        cleanupRide(ride)

        if (player != null && player.isOnline) {
            player.leaveVehicle()
            player.teleport(ride.landingLocation)
            // Fall distance is reset so the teleport does not bring fall damage from the flight.
            player.fallDistance = 0.0f
            player.sendMessage(configManager.message("arrival", mapOf("destination" to ride.destination.displayName)))
        }

        if (ghast != null) {
            // Effects play at the ghast's position, not at the landing spot.
            ParticleUtils.spawnLanding(ghast.location, configManager.config.particles)
            playSound(ghast.location, configManager.config.sounds.landing)
            ghast.remove()
        }
    }

    /**
     * Does nothing when the player has no ride.
     */
    fun cancelRide(playerId: UUID, reason: RideEndReason) {
        val ride = activeRides[playerId] ?: return
        stopRide(ride, reason)
    }

    /**
     * Returns true without change if early landing was already requested or the ride is landing,
     * so repeated calls are harmless. Returns false when there is no ride, the ghast is gone, or
     * no safe spot is found around the ghast. Otherwise the landing target is moved there, the
     * phase becomes DESCENDING and the early-landing tick counter restarts at 0.
     */
    fun requestEarlyLanding(playerId: UUID): Boolean {
        val ride = activeRides[playerId] ?: return false
        if (ride.earlyLandingRequested || ride.phase == RidePhase.LANDING) {
            return true
        }

        val ghast = Bukkit.getEntity(ride.ghastId) as? LivingEntity ?: return false
        val newLanding = LocationUtils.safeLandingSpot(
            target = ghast.location,
            radius = configManager.config.settings.safeLandingRadius
        ) ?: return false

        ride.landingLocation = newLanding
        ride.phase = RidePhase.DESCENDING
        ride.earlyLandingRequested = true
        ride.earlyLandingElapsedTicks = 0L
        Bukkit.getPlayer(playerId)?.sendMessage(configManager.message("dismount-early"))
        plugin.logger.info("Early landing requested for $playerId at ${newLanding.blockX} ${newLanding.blockY} ${newLanding.blockZ}.")
        return true
    }

    fun forceEarlyLandingTimeout(ride: ActiveRide) {
        val player = Bukkit.getPlayer(ride.playerId)
        val ghast = Bukkit.getEntity(ride.ghastId) as? LivingEntity
        // Prefers a safe spot around the ghast's current position and falls back to the stored
        // landing location when the ghast is gone or no spot is found.
        val timeoutLanding = ghast?.let {
            LocationUtils.safeLandingSpot(it.location, configManager.config.settings.safeLandingRadius)
        } ?: ride.landingLocation

        cleanupRide(ride)

        if (player != null && player.isOnline) {
            player.leaveVehicle()
            player.teleport(timeoutLanding)
            player.fallDistance = 0.0f
            player.sendMessage(configManager.message("emergency-landing"))
        }

        if (ghast != null) {
            // Unlike completeRide, effects play at the landing spot, because the ghast is removed
            // without the player riding down.
            ParticleUtils.spawnLanding(timeoutLanding, configManager.config.particles)
            playSound(timeoutLanding, configManager.config.sounds.landing)
            ghast.remove()
        }

        plugin.logger.warning("Forced emergency landing for ${ride.playerId} after early descent timeout.")
    }

    /**
     * Clears a rough sphere centred 1.5 blocks ahead of the ghast at half its height, sized by
     * breakoutRadius. When nothing there is breakable, no effects play. Blocks are set to air
     * directly, so nothing drops.
     */
    fun breakStuckPath(ghast: LivingEntity, direction: Vector) {
        val world = ghast.world
        val settings = configManager.config.settings.stuckRecovery
        val origin = ghast.location.clone().add(direction.clone().multiply(1.5)).add(0.0, ghast.height * 0.5, 0.0)
        val blocksToBreak = collectBreakableBlocks(origin, settings.breakoutRadius)
        if (blocksToBreak.isEmpty()) {
            return
        }

        world.spawnParticle(Particle.EXPLOSION, origin, 6, 0.4, 0.4, 0.4, 0.02)
        world.spawnParticle(Particle.CLOUD, origin, 28, 0.7, 0.7, 0.7, 0.03)
        world.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.15f)

        blocksToBreak.forEach { block ->
            world.spawnParticle(
                Particle.BLOCK,
                block.location.clone().add(0.5, 0.5, 0.5),
                12,
                0.2,
                0.2,
                0.2,
                0.01,
                block.blockData
            )
            block.type = Material.AIR
        }
    }

    /**
     * Clears a box-shaped tunnel starting at the ghast's mid-height and reaching along the
     * horizontal direction; effects play only when at least one block is cleared.
     */
    fun chewTunnel(ghast: LivingEntity, direction: Vector) {
        val world = ghast.world
        val origin = ghast.location.clone().add(0.0, ghast.height * 0.5, 0.0)
        val blocksToBreak = collectTunnelBlocks(origin, direction)
        if (blocksToBreak.isEmpty()) {
            return
        }

        world.spawnParticle(Particle.CLOUD, origin, 20, 0.8, 0.8, 0.8, 0.05)
        world.spawnParticle(Particle.EXPLOSION, origin, 2, 0.5, 0.5, 0.5, 0.01)
        world.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 0.45f, 1.35f)
        world.playSound(origin, Sound.BLOCK_STONE_BREAK, 0.8f, 0.9f)

        blocksToBreak.forEach { block ->
            world.spawnParticle(
                Particle.BLOCK,
                block.location.clone().add(0.5, 0.5, 0.5),
                10,
                0.25,
                0.25,
                0.25,
                0.02,
                block.blockData
            )
            block.type = Material.AIR
        }
    }

    /**
     * Unknown ghasts are ignored; known ones are routed through cancelRide so cleanup stays in one
     * place.
     */
    fun cancelRideByGhast(ghastId: UUID, reason: RideEndReason) {
        val playerId = ghastIndex[ghastId] ?: return
        cancelRide(playerId, reason)
    }

    fun isTaxiGhast(entity: Entity?): Boolean {
        val livingEntity = entity as? LivingEntity ?: return false
        // Only living entities can carry the tag here; any other entity or null counts as not a
        // taxi.
        return livingEntity.persistentDataContainer.has(ghastTagKey, PersistentDataType.BYTE)
    }

    fun playCruisingSound(location: Location) {
        playSound(location, configManager.config.sounds.cruising)
    }

    /**
     * Removes every tagged entity in every world without touching the ride maps, so a ghast of a
     * running ride would lose its entry only if stopRide runs first, as in shutdown.
     */
    fun cleanupOrphanedGhasts() {
        plugin.server.worlds.forEach { world ->
            world.entities
                .filter { isTaxiGhast(it) }
                .forEach { it.remove() }
        }
    }

    fun closeMenus() {
        plugin.server.onlinePlayers
            .filter { it.openInventory.topInventory.holder is TaxiMenuHolder }
            .forEach { it.closeInventory() }
    }

    fun shutdown() {
        // A snapshot list is used because stopRide removes entries from activeRides while the loop
        // runs.
        activeRides.values.toList().forEach { stopRide(it, RideEndReason.Shutdown) }
        closeMenus()
        cleanupOrphanedGhasts()
    }

    /**
     * Ends a ride without teleporting; the player is dismounted where the ghast is and fall
     * distance is cleared to avoid damage. Completed sends nothing; every other reason sends a
     * message.
     */
    private fun stopRide(ride: ActiveRide, reason: RideEndReason) {
        val player = Bukkit.getPlayer(ride.playerId)
        val ghast = Bukkit.getEntity(ride.ghastId) as? LivingEntity
        cleanupRide(ride)

        if (player != null) {
            player.leaveVehicle()
        }
        player?.fallDistance = 0.0f

        when (reason) {
            RideEndReason.Completed -> Unit
            RideEndReason.EarlyDismount -> player?.sendMessage(configManager.message("dismount-early"))
            RideEndReason.Shutdown -> player?.sendMessage(configManager.message("flight-cancelled"))
            RideEndReason.PlayerLeft,
            RideEndReason.PlayerDied,
            RideEndReason.VehicleLost,
            RideEndReason.InternalFailure -> player?.sendMessage(configManager.message("flight-cancelled"))
        }

        ghast?.remove()
    }

    /**
     * The only place that removes ride entries; both maps are cleared together so neither keeps a
     * stale UUID.
     */
    private fun cleanupRide(ride: ActiveRide) {
        ride.cancelTask()
        activeRides.remove(ride.playerId)
        ghastIndex.remove(ride.ghastId)
    }

    private fun collectBreakableBlocks(center: Location, radius: Int): List<Block> {
        val world = center.world ?: return emptyList()
        val blocks = ArrayList<Block>()
        // Horizontal offsets span the radius, height is fixed at -1 to 2, and the extra 1.25
        // widens the edge. With radius 2 the limit is 5.25: offset (2,0,1) gives 5 and is kept,
        // (2,1,1) gives 6 and is skipped.
        val radiusSquared = (radius * radius) + 1.25

        for (dx in -radius..radius) {
            for (dy in -1..2) {
                for (dz in -radius..radius) {
                    val distanceSquared = (dx * dx) + (dy * dy) + (dz * dz)
                    if (distanceSquared > radiusSquared) {
                        continue
                    }

                    val block = world.getBlockAt(center.blockX + dx, center.blockY + dy, center.blockZ + dz)
                    if (isBreakableForTaxi(block)) {
                        blocks += block
                    }
                }
            }
        }

        return blocks
    }

    private fun collectTunnelBlocks(center: Location, direction: Vector): List<Block> {
        val world = center.world ?: return emptyList()
        val settings = configManager.config.settings.stuckRecovery
        // Flatten to the horizontal plane; fall back to +Z when there is no horizontal component
        val forward = direction.clone().setY(0.0).let {
            if (it.lengthSquared() <= 0.0001) Vector(0.0, 0.0, 1.0) else it.normalize()
        }
        // Side is perpendicular to forward; for forward (0,0,1), crossing with up gives (-1,0,0).
        val side = forward.clone().crossProduct(Vector(0.0, 1.0, 0.0)).normalize()
        // A linked set drops duplicates when nearby sample points fall in the same block on
        // diagonal headings, and keeps insertion order.
        val blocks = linkedSetOf<Block>()

        // The range is inclusive, so a length of L samples L+1 slices, from the ghast's own
        // position outward.
        for (forwardStep in 0..settings.tunnelForwardLength) {
            for (sideStep in -settings.tunnelSideRadius..settings.tunnelSideRadius) {
                for (heightStep in -settings.tunnelDownRadius..settings.tunnelUpRadius) {
                    val sample = center.clone()
                        .add(forward.clone().multiply(forwardStep.toDouble()))
                        .add(side.clone().multiply(sideStep.toDouble()))
                        .add(0.0, heightStep.toDouble(), 0.0)
                    val block = world.getBlockAt(sample)
                    if (isBreakableForTaxi(block)) {
                        blocks += block
                    }
                }
            }
        }

        return blocks.toList()
    }

    private fun isBreakableForTaxi(block: Block): Boolean {
        val type = block.type
        // Passable blocks, air and non-block materials are never collected, so the ghast only
        // clears solid obstacles.
        if (block.isPassable || type.isAir || !type.isBlock) {
            return false
        }

        // The deny list is rebuilt on every call; any listed material is never removed.
        return type !in setOf(
            Material.BEDROCK,
            Material.BARRIER,
            Material.END_PORTAL,
            Material.END_PORTAL_FRAME,
            Material.END_GATEWAY,
            Material.NETHER_PORTAL,
            Material.REINFORCED_DEEPSLATE,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.JIGSAW,
            Material.LIGHT
        )
    }

    /**
     * Locked destinations are still tagged, so clicking one reaches startRide and fails with
     * destination-locked.
     */
    private fun buildDestinationItem(player: Player, destination: Destination): ItemStack {
        val item = ItemStack(destination.icon)
        val meta = item.itemMeta ?: return item
        meta.setDisplayName(MessageUtils.colorize(destination.displayName))

        val lore = mutableListOf<String>()
        if (destination.description.isNotBlank()) {
            lore += MessageUtils.colorize("<gray>${destination.description}")
        }
        lore += MessageUtils.colorize("<gold>Price: <yellow>${destination.formattedPrice()}")
        lore += if (destination.hasAccess(player)) {
            MessageUtils.colorize("<green>Click to fly")
        } else {
            MessageUtils.colorize("<red>Locked")
        }
        meta.lore = lore
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES)
        meta.persistentDataContainer.set(destinationKey, PersistentDataType.STRING, destination.key)
        item.itemMeta = meta
        return item
    }

    private fun fillEmptySlots(inventory: Inventory) {
        val filler = ItemStack(configManager.config.gui.fillerMaterial)
        val meta = filler.itemMeta ?: return
        // A single space as name hides the item's default name on hover.
        meta.setDisplayName(" ")
        filler.itemMeta = meta
        for (slot in 0 until inventory.size) {
            // The same filler stack is passed for every empty slot.
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, filler)
            }
        }
    }

    private fun placeCloseButton(inventory: Inventory) {
        // Skipped for non-chest menus or when closeSlot lies past the last slot.
        if (inventory.type != InventoryType.CHEST || configManager.config.gui.closeSlot >= inventory.size) {
            return
        }

        val close = ItemStack(Material.BARRIER)
        val meta = close.itemMeta ?: return
        meta.setDisplayName(MessageUtils.colorize("<red>Close"))
        close.itemMeta = meta
        inventory.setItem(configManager.config.gui.closeSlot, close)
    }

    private fun spawnTaxiGhast(origin: Location, ownerId: UUID): Mob? {
        // Spawns offset from the centred NPC location: 1.8 blocks along +X and 1.5 up.
        val spawnLocation = LocationUtils.centered(origin).add(1.8, 1.5, 0.0)
        // Returns null when the spawned entity is not a Mob, which startRide reports as
        // ride-failed.
        val ghast = origin.world.spawnEntity(spawnLocation, resolveTaxiGhastType()) as? Mob ?: return null
        // The name uses the first 8 characters of the owner's UUID, and is hidden by the next
        // line.
        ghast.customName = MessageUtils.colorize("<light_purple>${ownerId.toString().take(8)}'s Taxi")
        ghast.isCustomNameVisible = false
        ghast.isInvulnerable = true
        ghast.isSilent = true
        ghast.isCollidable = false
        ghast.removeWhenFarAway = false
        ghast.canPickupItems = false
        ghast.setGravity(false)
        ghast.isAware = false
        ghast.target = null
        ghast.setAggressive(false)
        // This tag is what isTaxiGhast and cleanupOrphanedGhasts rely on.
        ghast.persistentDataContainer.set(ghastTagKey, PersistentDataType.BYTE, 1)
        ghast.persistentDataContainer.set(ownerTagKey, PersistentDataType.STRING, ownerId.toString())
        return ghast
    }

    // Prefers the happy ghast when the server knows it, otherwise a regular ghast
    private fun resolveTaxiGhastType(): EntityType {
        return runCatching { EntityType.valueOf("HAPPY_GHAST") }.getOrDefault(EntityType.GHAST)
    }

    private fun hasPayment(player: Player, cost: ItemStack): Boolean {
        // Only material and total amount are compared; item meta and names on the cost are
        // ignored.
        return countMaterial(player, cost.type) >= cost.amount
    }

    /**
     * Removes items slot by slot in inventory order until the cost is met; a cost of 10 with slots
     * of 6 and 8 empties the first slot and leaves 4 in the second. Returns true only when the
     * full amount was removed.
     */
    private fun takePayment(player: Player, cost: ItemStack): Boolean {
        if (!hasPayment(player, cost)) {
            return false
        }

        var remaining = cost.amount
        val contents = player.inventory.contents
        contents.forEachIndexed { index, stack ->
            if (stack == null || stack.type != cost.type || remaining <= 0) {
                return@forEachIndexed
            }

            val removed = min(stack.amount, remaining)
            stack.amount -= removed
            remaining -= removed
            if (stack.amount <= 0) {
                player.inventory.setItem(index, null)
            }
        }
        player.updateInventory()
        return remaining == 0
    }

    private fun refundPayment(player: Player, cost: ItemStack) {
        // Items that do not fit are dropped at the player's feet.
        val leftovers = player.inventory.addItem(cost.clone())
        leftovers.values.forEach { player.world.dropItemNaturally(player.location, it) }
        player.updateInventory()
    }

    private fun countMaterial(player: Player, material: Material): Int {
        // Sums the amounts of all stacks of the material across the player's inventory contents.
        return player.inventory.contents
            .filterNotNull()
            .filter { it.type == material }
            .sumOf { it.amount }
    }

    private fun playDeniedSound(player: Player) {
        playSound(player.location, configManager.config.sounds.denied)
    }

    private fun playSound(location: Location, soundName: String) {
        // Nothing plays when sounds are disabled or the name is blank.
        if (!configManager.config.sounds.enabled || soundName.isBlank()) {
            return
        }

        // Names are matched case-insensitively against Sound constants, and unknown names are
        // ignored.
        val sound = runCatching { Sound.valueOf(soundName.uppercase()) }.getOrNull() ?: return
        location.world?.playSound(location, sound, 1.0f, 1.0f)
    }
}
