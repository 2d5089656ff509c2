/*
 * Holds the state of one ride: fixed UUIDs for the player, ghast and NPC, the destination, origin
 * and cruise height, plus a mutable phase, tick counters, waypoints and the scheduled task.
 */
package me.aldato.ghasttaxi.model

import me.aldato.ghasttaxi.config.Destination
import org.bukkit.Location
import org.bukkit.scheduler.BukkitTask
import java.util.UUID

data class ActiveRide(
    val playerId: UUID,
    val ghastId: UUID,
    val npcId: UUID,
    val destination: Destination,
    val origin: Location,
    var landingLocation: Location,
    val cruiseY: Double,
    var phase: RidePhase = RidePhase.ASCENDING,
    var earlyLandingRequested: Boolean = false,
    var earlyLandingElapsedTicks: Long = 0L,
    var stuckElapsedTicks: Long = 0L,
    var stuckBreakoutCount: Int = 0,
    var tunnelModeRemainingTicks: Long = 0L,
    var avoidanceWaypoints: MutableList<Location> = mutableListOf(),
    var lastProgressLocation: Location? = null,
    var task: BukkitTask? = null,
) {
    /**
     * Cancels any scheduled task and clears the reference, so a repeat call, or a call with no
     * task set, does nothing.
     */
    fun cancelTask() {
        task?.cancel()
        task = null
    }
}
