/*
 * Location helpers for taxi movement and landing: snapping to block centers, offsets, flat
 * distance, and searching nearby columns for a standable surface spot. Every function returns new
 * objects and leaves its inputs unchanged.
 */
package me.aldato.ghasttaxi.util

import kotlin.math.hypot

import org.bukkit.Location
import org.bukkit.util.Vector

object LocationUtils {

    /**
     * Y, yaw and pitch are kept; x 10.9 becomes 10.5 and x -0.3 becomes -0.5, because blockX
     * floors.
     */
    fun centered(location: Location): Location {
        return location.clone().apply {
            x = blockX + 0.5
            z = blockZ + 0.5
        }
    }

    /**
     * The vector is not normalized, so its length is the full distance between the points.
     */
    fun direction(from: Location, to: Location): Vector =
        to.toVector().subtract(from.toVector())

    fun horizontalDistance(a: Location, b: Location): Double =
        hypot(a.x - b.x, a.z - b.z)

    // Checks squares of growing radius around the target for a surface spot with room for feet and head
    fun safeLandingSpot(target: Location, radius: Double): Location? {
        val world = target.world ?: return null
        // Fractional radii truncate, so 2.7 searches up to 2, and a negative radius checks only
        // the target column.
        val maxRadius = radius.toInt().coerceAtLeast(0)

        // Each pass rescans the inner columns, so radius 2 checks 1 + 9 + 25 columns.
        for (currentRadius in 0..maxRadius) {
            for (dx in -currentRadius..currentRadius) {
                for (dz in -currentRadius..currentRadius) {
                    val blockX = target.blockX + dx
                    val blockZ = target.blockZ + dz
                    // One above the highest block, so the feet stand on the surface.
                    val blockY = world.getHighestBlockYAt(blockX, blockZ) + 1
                    val candidate = Location(world, blockX + 0.5, blockY.toDouble(), blockZ + 0.5)
                    val feet = candidate.block
                    val head = candidate.clone().add(0.0, 1.0, 0.0).block

                    if (feet.isPassable && head.isPassable) {
                        return candidate
                    }
                }
            }
        }

        return null
    }
}
