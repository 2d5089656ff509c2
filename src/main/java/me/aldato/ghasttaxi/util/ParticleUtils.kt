/*
 * Spawns particle effects for a taxi's flight trail, takeoff and landing, using the configured
 * trail particle, count, spread and extra. Each function does nothing when the settings are
 * disabled. Takeoff and landing add a fixed cloud puff and multiply the trail count.
 */
package me.aldato.ghasttaxi.util

import me.aldato.ghasttaxi.config.TaxiConfig

import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.entity.Entity

object ParticleUtils {

    fun spawnTrail(entity: Entity, settings: TaxiConfig.ParticleSettings) {
        if (!settings.enabled) return
        // Arguments are particle, position, count, x/y/z offsets and extra. The trail is one block
        // above the entity's location, with the same spread on all three axes.
        entity.world.spawnParticle(
            settings.trailParticle,
            entity.location.clone().add(0.0, 1.0, 0.0),
            settings.trailCount,
            settings.trailSpread,
            settings.trailSpread,
            settings.trailSpread,
            settings.trailExtra
        )
    }

    fun spawnTakeoff(location: Location, settings: TaxiConfig.ParticleSettings) {
        if (!settings.enabled) return
        // The cloud puff sits half a block up and is wider than it is tall; nothing is spawned if
        // the location has no world.
        location.world?.spawnParticle(
            Particle.CLOUD,
            location.clone().add(0.0, 0.5, 0.0),
            18,
            0.45,
            0.2,
            0.45,
            0.01
        )
        // The trail burst at takeoff uses twice the configured count.
        location.world?.spawnParticle(
            settings.trailParticle,
            location.clone().add(0.0, 1.0, 0.0),
            settings.trailCount * 2,
            0.25,
            0.4,
            0.25,
            settings.trailExtra
        )
    }

    fun spawnLanding(location: Location, settings: TaxiConfig.ParticleSettings) {
        if (!settings.enabled) return
        // The landing cloud is placed at the location itself and is flatter than the takeoff puff.
        location.world?.spawnParticle(
            Particle.CLOUD,
            location,
            22,
            0.4,
            0.15,
            0.4,
            0.02
        )
        // The landing uses three times the trail count in a tighter spread, so a count of 4 gives
        // 12 particles.
        location.world?.spawnParticle(
            settings.trailParticle,
            location.clone().add(0.0, 0.5, 0.0),
            settings.trailCount * 3,
            0.2,
            0.15,
            0.2,
            settings.trailExtra
        )
    }
}
