/*
 * Steers a ghast that carries a player toward a landing point, one scheduled run at a time, and
 * hands the ride back to TaxiService when it ends. Each run checks that the ride is still valid,
 * moves the ride through its phases by height and distance, and picks a target. When the straight
 * line to that target is blocked, it plans detour waypoints with a shortest-path search over
 * sampled nearby points. Progress tracking drives stuck recovery, which may break blocks or switch
 * on tunnel chewing. All state carried between runs lives in the shared ActiveRide (phase,
 * waypoints, stuck and tunnel counters), and the task cancels itself each time it ends, completes
 * or times out the ride.
 */
package me.aldato.ghasttaxi.service

import me.aldato.ghasttaxi.model.ActiveRide
import me.aldato.ghasttaxi.model.RidePhase
import me.aldato.ghasttaxi.util.LocationUtils
import me.aldato.ghasttaxi.util.ParticleUtils
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.util.Vector
import kotlin.math.max
import kotlin.math.min

class FlightTask(
    private val taxiService: TaxiService,
    private val ride: ActiveRide
) : BukkitRunnable() {

    /**
     * Counts runs that got past the validity checks, not game ticks. The modulo checks for tunnel
     * chewing and the cruising sound are based on it, so the sound plays every 20th run.
     */
    private var tickCounter = 0L

    override fun run() {
        // The checks run in this order: a missing entity first, then a world mismatch, then a
        // dismount. Each ends the ride with its own reason and cancels this runnable so it is not
        // scheduled again.
        val player = Bukkit.getPlayer(ride.playerId)
        val ghast = Bukkit.getEntity(ride.ghastId) as? LivingEntity
        if (player == null || ghast == null || ghast.isDead) {
            taxiService.cancelRide(ride.playerId, RideEndReason.VehicleLost)
            cancel()
            return
        }
        // The later distance calls compare the ghast's location with landingLocation, and Bukkit's
        // Location.distance throws when the two locations are in different worlds.
        if (ghast.world.uid != ride.landingLocation.world.uid) {
            taxiService.cancelRide(ride.playerId, RideEndReason.InternalFailure)
            cancel()
            return
        }

        if (ghast.passengers.none { it.uniqueId == player.uniqueId }) {
            taxiService.cancelRide(player.uniqueId, RideEndReason.EarlyDismount)
            cancel()
            return
        }

        tickCounter++

    val settings = taxiService.configManager.config.settings
    val stuckRecovery = settings.stuckRecovery
        val currentLocation = ghast.location
        // Seeds the baseline on the first valid run so trackProgress always has something to
        // measure movement against.
        if (ride.lastProgressLocation == null) {
            ride.lastProgressLocation = currentLocation.clone()
        }
        // Counts down by the run interval and clamps at zero, so 5 ticks remaining with an
        // interval of 10 becomes 0 rather than -5.
        if (ride.tunnelModeRemainingTicks > 0L) {
            ride.tunnelModeRemainingTicks = (ride.tunnelModeRemainingTicks - settings.flightTickInterval).coerceAtLeast(0L)
        }

        // Elapsed time grows by one interval per run. With an interval of 2 and a timeout of 100,
        // the 50th run after the request forces the landing.
        if (ride.earlyLandingRequested) {
            ride.earlyLandingElapsedTicks += settings.flightTickInterval
            if (ride.earlyLandingElapsedTicks >= stuckRecovery.earlyLandingTimeoutTicks) {
                taxiService.forceEarlyLandingTimeout(ride)
                cancel()
                return
            }
        }

        // The phase checks cascade because each one sees the phase set just above it. A ghast near
        // cruise height that is already close to the landing can therefore go from ASCENDING to
        // DESCENDING in one run. The 1.25 tolerance lets cruising start slightly below cruiseY.
        if (ride.phase == RidePhase.ASCENDING && currentLocation.y >= ride.cruiseY - 1.25) {
            ride.phase = RidePhase.CRUISING
        }
        // With safeLandingRadius 3, descent starts once the ghast is within 6 blocks horizontally
        // of the landing point.
        if (ride.phase == RidePhase.CRUISING && LocationUtils.horizontalDistance(currentLocation, ride.landingLocation) <= settings.safeLandingRadius * 2.0) {
            ride.phase = RidePhase.DESCENDING
        }
        // The distance is measured to a point 2 blocks above the landing spot, which is the same
        // point DESCENDING steers toward.
        if (ride.phase == RidePhase.DESCENDING && currentLocation.distance(ride.landingLocation.clone().add(0.0, 2.0, 0.0)) <= settings.safeLandingRadius) {
            ride.phase = RidePhase.LANDING
        }

        if (ride.phase == RidePhase.LANDING) {
            taxiService.completeRide(ride)
            cancel()
            return
        }

        // Ascending goes straight up from the current position. Cruising heads for the landing
        // column at cruise altitude, and descending heads for 2 blocks above the landing.
        val baseTarget = when (ride.phase) {
            RidePhase.ASCENDING -> currentLocation.clone().apply { y = ride.cruiseY }
            RidePhase.CRUISING -> ride.landingLocation.clone().apply { y = ride.cruiseY }
            RidePhase.DESCENDING -> ride.landingLocation.clone().apply { y = y + 2.0 }
            RidePhase.LANDING -> ride.landingLocation
        }

        // Pruning runs before the target is chosen, so a waypoint already reached is not steered
        // at again.
        pruneCompletedWaypoints(currentLocation, settings.safeLandingRadius)
        val targetLocation = ride.avoidanceWaypoints.firstOrNull()?.clone() ?: baseTarget
        val direction = LocationUtils.direction(currentLocation, targetLocation)
        var activeDirection = direction
        var pathBlocked = false

        // The guard skips steering when the ghast is effectively at its target, because
        // normalizing a zero vector gives NaN components. A blocked target triggers a replan that
        // replaces all stored waypoints. If planning finds nothing, the old first waypoint is kept
        // when it is still reachable. Otherwise the ride heads straight at the base target and is
        // flagged as blocked.
        if (ride.phase != RidePhase.LANDING && activeDirection.lengthSquared() > 0.0001) {
            val waypointBlocked = !isPathClearToWaypoint(ghast, currentLocation, targetLocation)
            if (waypointBlocked || ride.avoidanceWaypoints.isEmpty() && !isPathClearToWaypoint(ghast, currentLocation, baseTarget)) {
                // activeDirection still has its vertical part; buildWaypointPath drops Y itself.
                val avoidanceWaypoints = buildWaypointPath(ghast, currentLocation, baseTarget, activeDirection)
                if (avoidanceWaypoints.isNotEmpty()) {
                    ride.avoidanceWaypoints.clear()
                    ride.avoidanceWaypoints.addAll(avoidanceWaypoints.map { it.clone() })
                    val nextWaypoint = ride.avoidanceWaypoints.first().clone()
                    activeDirection = LocationUtils.direction(currentLocation, nextWaypoint)
                } else {
                    val fallbackWaypoint = ride.avoidanceWaypoints.firstOrNull()
                    if (fallbackWaypoint != null && isPathClearToWaypoint(ghast, currentLocation, fallbackWaypoint)) {
                        activeDirection = LocationUtils.direction(currentLocation, fallbackWaypoint)
                    } else {
                        ride.avoidanceWaypoints.clear()
                        activeDirection = LocationUtils.direction(currentLocation, baseTarget)
                        pathBlocked = true
                    }
                }
            } else if (ride.avoidanceWaypoints.isNotEmpty() && isPathClearToWaypoint(ghast, currentLocation, baseTarget)) {
                ride.avoidanceWaypoints.clear()
                activeDirection = LocationUtils.direction(currentLocation, baseTarget)
            } else if (!waypointBlocked && ride.avoidanceWaypoints.isNotEmpty()) {
                val nextWaypoint = ride.avoidanceWaypoints.first()
                activeDirection = LocationUtils.direction(currentLocation, nextWaypoint)
            } else if (!isPathClearToWaypoint(ghast, currentLocation, baseTarget)) {
                pathBlocked = true
            }
        }

        // Runs after pathBlocked is settled, because the stuck timer only grows on blocked runs.
        trackProgress(currentLocation, settings.flightTickInterval, pathBlocked)

        // The first breakout breaks blocks once. Later breakouts only start tunnel mode, and only
        // when chewing is allowed. Resetting the timer and the baseline means the next breakout
        // needs another full stuckBreakoutTicks without progress.
        if (pathBlocked && ride.stuckElapsedTicks >= stuckRecovery.stuckBreakoutTicks) {
            if (stuckRecovery.allowBlockBreaking && ride.stuckBreakoutCount == 0) {
                taxiService.breakStuckPath(ghast, activeDirection.clone().normalize())
                ride.stuckBreakoutCount = 1
            } else if (stuckRecovery.allowBlockBreaking && stuckRecovery.allowTunnelChewing) {
                ride.tunnelModeRemainingTicks = stuckRecovery.tunnelModeTicks
            }
            ride.stuckElapsedTicks = 0L
            ride.lastProgressLocation = currentLocation.clone()
        }

        // While the tunnel countdown is positive, the ghast chews along the chosen direction on
        // every run whose counter is a multiple of tunnelChewIntervalTicks.
        if (stuckRecovery.allowBlockBreaking && stuckRecovery.allowTunnelChewing && ride.tunnelModeRemainingTicks > 0L && direction.lengthSquared() > 0.0001) {
            if (tickCounter % stuckRecovery.tunnelChewIntervalTicks == 0L) {
                taxiService.chewTunnel(ghast, activeDirection.clone().normalize())
            }
        }

        if (activeDirection.lengthSquared() > 0.0001) {
            // Bukkit's Vector.normalize changes the vector in place and returns it, so
            // activeDirection itself becomes the unit vector.
            val normalizedDirection = activeDirection.normalize()
            val speed = when (ride.phase) {
                RidePhase.ASCENDING -> settings.flightSpeed * 0.8
                RidePhase.CRUISING -> settings.flightSpeed
                RidePhase.DESCENDING -> settings.flightSpeed * 0.6
                RidePhase.LANDING -> 0.0
            }
            // Turning off awareness, clearing the target and disabling gravity stop vanilla
            // movement from working against the velocity set below.
            if (ghast is Mob) {
                ghast.isAware = false
                ghast.target = null
            }
            ghast.setGravity(false)

            val desiredVelocity = normalizedDirection.clone().multiply(speed)
            // This is exponential smoothing. With smoothing 0.25, a velocity at rest and a desired
            // velocity of (1,0,0), the result is (0.25,0,0), and it moves closer to the desired
            // velocity on each later run.
            val blendedVelocity = ghast.velocity.clone()
                .multiply(1.0 - settings.flightVelocitySmoothing)
                .add(desiredVelocity.clone().multiply(settings.flightVelocitySmoothing))
            // The ghast faces along the smoothed velocity rather than the raw direction, so it
            // turns the way it is actually drifting. The raw direction is used when that velocity
            // is near zero.
            val desiredFacingDirection = if (blendedVelocity.lengthSquared() > 0.0001) {
                blendedVelocity.clone().normalize()
            } else {
                normalizedDirection
            }
            // setDirection only derives yaw and pitch from the vector. Both are then eased toward
            // those values instead of being snapped to them.
            val desiredLocation = currentLocation.clone().setDirection(desiredFacingDirection)
            val smoothedYaw = interpolateAngle(ghast.yaw, desiredLocation.yaw, settings.flightRotationSmoothing)
            val smoothedPitch = interpolateAngle(ghast.pitch, desiredLocation.pitch, settings.flightRotationSmoothing)
            ghast.setRotation(smoothedYaw, smoothedPitch)
            ghast.velocity = blendedVelocity
        }

        // Clears the fall distance built up during flight so that neither the player nor the ghast
        // counts it as a fall.
        player.fallDistance = 0f
        ghast.fallDistance = 0f

        ParticleUtils.spawnTrail(ghast, taxiService.configManager.config.particles)
        if (tickCounter % 20L == 0L) {
            taxiService.playCruisingSound(currentLocation)
        }
    }

    private fun isPathObstructed(ghast: LivingEntity, currentLocation: Location, direction: Vector): Boolean {
        val world = currentLocation.world ?: return false
        val stuckRecovery = taxiService.configManager.config.settings.stuckRecovery
        val sampleHeights = listOf(0.5, ghast.height * 0.5, ghast.height - 0.2)
        val forwardDistances = listOf(1.0, stuckRecovery.obstacleProbeDistance)
        for (forwardDistance in forwardDistances) {
            for (heightOffset in sampleHeights) {
                val sample = currentLocation.clone().add(direction.clone().multiply(forwardDistance)).add(0.0, heightOffset, 0.0)
                val block = world.getBlockAt(sample)
                if (!block.isPassable) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns an empty list when the base target is directly reachable or when there is no
     * horizontal heading. Otherwise it samples candidate points ahead of the ghast, keeps the
     * clear ones, and runs Dijkstra from the current position. It returns the path to the
     * best-scoring reachable point in travel order, without the starting point.
     */
    private fun buildWaypointPath(
        ghast: LivingEntity,
        currentLocation: Location,
        baseTarget: Location,
        baseDirection: Vector
    ): List<Location> {
        if (isPathClearToWaypoint(ghast, currentLocation, baseTarget)) {
            return emptyList()
        }

        val stuckRecovery = taxiService.configManager.config.settings.stuckRecovery
        val horizontalDirection = baseDirection.clone().setY(0.0)
        if (horizontalDirection.lengthSquared() <= 0.0001) {
            return emptyList()
        }
        val forward = horizontalDirection.normalize()
        // Forward crossed with up gives the sideways axis. For forward (1,0,0) the result is
        // (0,0,1), so positive lateral offsets move along +z in that case.
        val right = forward.clone().crossProduct(Vector(0.0, 1.0, 0.0)).normalize()
        // With lateralAvoidanceHeight 2 and obstacleAscentHeight 4, the offsets become [-1, 0, 2,
        // 4, 6].
        val verticalOffsets = listOf(
            0.0,
            -stuckRecovery.lateralAvoidanceHeight * 0.5,
            stuckRecovery.lateralAvoidanceHeight,
            stuckRecovery.obstacleAscentHeight,
            stuckRecovery.obstacleAscentHeight + stuckRecovery.lateralAvoidanceHeight
        ).distinct().sorted()
        val forwardProbeDistance = stuckRecovery.obstacleProbeDistance
        // With a probe distance of 4, candidates are placed at 4, 8, 14 and 20 blocks ahead.
        val forwardDistances = listOf(
            forwardProbeDistance,
            forwardProbeDistance * 2.0,
            forwardProbeDistance * 3.5,
            forwardProbeDistance * 5.0
        ).distinct()
        val candidates = mutableListOf<Location>()
        // The direct candidate goes along forward for the length of baseDirection, capped at the
        // farthest probe distance. Its climb toward the target is clamped to plus or minus
        // obstacleAscentHeight.
        val baseTargetHorizontalDistance = min(baseDirection.length(), forwardDistances.max())
        candidates.add(currentLocation.clone().add(forward.clone().multiply(baseTargetHorizontalDistance)).also {
            it.y = currentLocation.y + (baseTarget.y - currentLocation.y).coerceIn(-stuckRecovery.obstacleAscentHeight, stuckRecovery.obstacleAscentHeight)
        })

        for (forwardDistance in forwardDistances) {
            for (verticalOffset in verticalOffsets) {
                candidates.add(currentLocation.clone().add(forward.clone().multiply(forwardDistance)).also {
                    it.y = currentLocation.y + verticalOffset
                })
                for (lateralOffset in stuckRecovery.lateralAvoidanceOffsets) {
                    candidates.add(
                        currentLocation.clone()
                            .add(forward.clone().multiply(forwardDistance))
                            .add(right.clone().multiply(lateralOffset))
                            .also { it.y = currentLocation.y + verticalOffset }
                    )
                }
            }
        }

        // Node 0 is always the current position. Deduplication keeps the first candidate in each
        // block key, and toInt truncates toward zero, so x values of -0.7 and 0.3 share a key.
        val nodes = buildList {
            add(currentLocation.clone())
            candidates
                .filter { it.world?.uid == currentLocation.world?.uid }
                .filter { waypoint -> isWaypointPositionClear(ghast, waypoint) }
                .distinctBy { "${it.x.toInt()}:${it.y.toInt()}:${it.z.toInt()}" }
                .forEach(::add)
        }

        if (nodes.size <= 1) {
            return emptyList()
        }

        // Edges exist only between nodes within 2.5 probe distances of each other and with a clear
        // sampled line between them. Edge cost is the straight 3D distance.
        val maxLinkDistance = forwardProbeDistance * 2.5
        val distances = DoubleArray(nodes.size) { Double.POSITIVE_INFINITY }
        val previous = IntArray(nodes.size) { -1 }
        val visited = BooleanArray(nodes.size)
        distances[0] = 0.0

        // Selecting the minimum by linear scan makes the search quadratic in the node count.
        // return@repeat only ends the current pass, so once the smallest unvisited distance is
        // infinite, every later pass ends the same way.
        repeat(nodes.size) {
            val currentIndex = nodes.indices
                .filter { !visited[it] }
                .minByOrNull { distances[it] }
                ?: return@repeat
            if (distances[currentIndex].isInfinite()) {
                return@repeat
            }
            visited[currentIndex] = true
            val currentNode = nodes[currentIndex]
            for (candidateIndex in nodes.indices) {
                if (candidateIndex == currentIndex || visited[candidateIndex]) {
                    continue
                }
                val nextNode = nodes[candidateIndex]
                val edgeDistance = currentNode.distance(nextNode)
                if (edgeDistance > maxLinkDistance) {
                    continue
                }
                if (!isPathClearToWaypoint(ghast, currentNode, nextNode)) {
                    continue
                }
                val newDistance = distances[currentIndex] + edgeDistance
                if (newDistance < distances[candidateIndex]) {
                    distances[candidateIndex] = newDistance
                    previous[candidateIndex] = currentIndex
                }
            }
        }

        // A node scores its horizontal progress along forward, minus 0.08 times its squared
        // distance to the target, minus 0.15 times its path cost. A node 8 ahead, 10 from the
        // target, at cost 8.5 scores 8 - 8 - 1.275 = -1.275.
        fun score(nodeIndex: Int): Double {
            val node = nodes[nodeIndex]
            val progress = forward.dot(node.toVector().subtract(currentLocation.toVector()).setY(0.0))
            val targetPenalty = node.distanceSquared(baseTarget) * 0.08
            return progress - targetPenalty - distances[nodeIndex] * 0.15
        }

        // Only reachable nodes other than the origin qualify. If no such node exists, no detour is
        // produced.
        val bestGoalIndex = nodes.indices
            .filter { it != 0 }
            .filter { distances[it].isFinite() }
            .maxByOrNull { score(it) }
            ?: return emptyList()

        val path = mutableListOf<Location>()
        var currentIndex = bestGoalIndex
        // Walks the predecessor links back to node 0, collecting nodes from the goal backward,
        // then reverses them into flight order.
        while (currentIndex > 0) {
            path.add(nodes[currentIndex].clone())
            currentIndex = previous[currentIndex]
            if (currentIndex < 0) {
                return emptyList()
            }
        }
        path.reverse()
        return path
    }

    /**
     * Samples every whole block from 1 up to the target distance, checking 5 horizontal offsets at
     * 3 heights, which is 15 block lookups per step. For a distance of 3.6 it checks steps 1, 2
     * and 3 but not the endpoint. Any distance under 1 checks nothing and counts as clear.
     */
    private fun isPathClearToWaypoint(
        ghast: LivingEntity,
        currentLocation: Location,
        waypoint: Location
    ): Boolean {
        val direction = LocationUtils.direction(currentLocation, waypoint)
        val world = currentLocation.world ?: return false
        val targetDistance = direction.length()
        if (targetDistance <= 0.0001) {
            return true
        }
        val normalizedDirection = direction.normalize()
        val sampleHeights = listOf(0.5, ghast.height * 0.5, ghast.height - 0.2)
        val horizontalOffsets = buildHorizontalSampleOffsets(ghast)
        var sampledDistance = 1.0
        while (sampledDistance <= targetDistance) {
            val baseSample = currentLocation.clone().add(normalizedDirection.clone().multiply(sampledDistance))
            for (horizontalOffset in horizontalOffsets) {
                for (heightOffset in sampleHeights) {
                    val sample = baseSample.clone().add(horizontalOffset.x, heightOffset, horizontalOffset.z)
                    val block = world.getBlockAt(sample)
                    if (!block.isPassable) {
                        return false
                    }
                }
            }
            sampledDistance += 1.0
        }
        return true
    }

    /**
     * Uses the same 15-point footprint as the line check, applied at one spot, so a waypoint is
     * accepted only if the ghast's body would fit there.
     */
    private fun isWaypointPositionClear(ghast: LivingEntity, location: Location): Boolean {
        val world = location.world ?: return false
        val sampleHeights = listOf(0.5, ghast.height * 0.5, ghast.height - 0.2)
        val horizontalOffsets = buildHorizontalSampleOffsets(ghast)
        for (horizontalOffset in horizontalOffsets) {
            for (heightOffset in sampleHeights) {
                val sample = location.clone().add(horizontalOffset.x, heightOffset, horizontalOffset.z)
                val block = world.getBlockAt(sample)
                if (!block.isPassable) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Movement of at least the square root of progressDistanceSquared (2 blocks when it is 4)
     * resets the baseline and the timer. Without that movement, the timer grows only on blocked
     * runs and otherwise drops to zero, so being unblocked but slow never counts as stuck.
     */
    private fun trackProgress(currentLocation: Location, tickInterval: Long, pathBlocked: Boolean) {
        val lastProgressLocation = ride.lastProgressLocation
        if (lastProgressLocation == null || lastProgressLocation.world?.uid != currentLocation.world?.uid || lastProgressLocation.distanceSquared(currentLocation) >= taxiService.configManager.config.settings.stuckRecovery.progressDistanceSquared) {
            ride.lastProgressLocation = currentLocation.clone()
            ride.stuckElapsedTicks = 0L
            return
        }

        ride.stuckElapsedTicks = if (pathBlocked) ride.stuckElapsedTicks + tickInterval else 0L
    }

    /**
     * Eases along the shorter way around the circle. For current 170 and target -170, the delta
     * wraps from -340 to 20, and a factor of 0.5 gives 180.
     */
    private fun interpolateAngle(current: Float, target: Float, factor: Double): Float {
        val delta = wrapAngle(target - current)
        return current + (delta * factor).toFloat()
    }

    /**
     * Brings the angle into the range (-180, 180], so exactly -180 becomes 180.
     */
    private fun wrapAngle(angle: Float): Float {
        var result = angle
        while (result <= -180f) {
            result += 360f
        }
        while (result > 180f) {
            result -= 360f
        }
        return result
    }

    private fun pruneCompletedWaypoints(currentLocation: Location, safeLandingRadius: Double) {
        // A waypoint counts as reached within max(1.75, radius/2) blocks. A radius of 5 gives 2.5,
        // which is compared squared as 6.25.
        val completionRadiusSquared = max(1.75, safeLandingRadius * 0.5).let { it * it }
        // Only removes waypoints from the front and stops at the first one not yet reached or in
        // another world, so waypoints later in the list are never skipped.
        while (ride.avoidanceWaypoints.isNotEmpty()) {
            val nextWaypoint = ride.avoidanceWaypoints.first()
            if (nextWaypoint.world?.uid != currentLocation.world?.uid) {
                break
            }
            if (nextWaypoint.distanceSquared(currentLocation) > completionRadiusSquared) {
                break
            }
            ride.avoidanceWaypoints.removeAt(0)
        }
    }

    private fun buildHorizontalSampleOffsets(ghast: LivingEntity): List<Vector> {
        // Makes a cross-shaped footprint whose arm length is 0.32 times the ghast's width, with a
        // floor of 0.35. A width of 4 gives arms of 1.28 blocks.
        val radius = (ghast.width * 0.32).coerceAtLeast(0.35)
        return listOf(
            Vector(0.0, 0.0, 0.0),
            Vector(radius, 0.0, 0.0),
            Vector(-radius, 0.0, 0.0),
            Vector(0.0, 0.0, radius),
            Vector(0.0, 0.0, -radius)
        )
    }
}
