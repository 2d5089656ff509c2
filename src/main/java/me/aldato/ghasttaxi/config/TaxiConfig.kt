/*
 * Holds an immutable configuration tree in which every field of every data class has a default, so
 * TaxiConfig() alone yields a complete configuration. Groups nest one level down, apart from
 * StuckRecoverySettings, which sits inside Settings. All fields are vals, so any change needs
 * copy() or a new instance.
 */
package me.aldato.ghasttaxi.config

import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.entity.Villager

/**
 * The root of the tree. Its equality and copy() cover all seven members, and the two maps default
 * to empty, so a config with no messages or destinations still builds.
 */
data class TaxiConfig(
    val settings: Settings = Settings(),
    val particles: ParticleSettings = ParticleSettings(),
    val sounds: SoundSettings = SoundSettings(),
    val npc: NPCSettings = NPCSettings(),
    val gui: GuiSettings = GuiSettings(),
    val messages: Map<String, String> = emptyMap(),
    val destinations: Map<String, Destination> = emptyMap()
) {
    /**
     * Units differ by field: cooldownSeconds is in seconds, while flightTickInterval is in ticks.
     */
    data class Settings(
        val cooldownSeconds: Long = 60L,
        val maxFlightDistance: Double = 3000.0,
        val safeLandingRadius: Double = 4.0,
        val flightTickInterval: Long = 2L,
        val flightSpeed: Double = 0.9,
        val flightVelocitySmoothing: Double = 0.3,
        val flightRotationSmoothing: Double = 0.2,
        val cruiseHeight: Double = 28.0,
        val npcSearchRadius: Double = 12.0,
        val preventNaturalGhastsNearNpcs: Boolean = true,
        val naturalGhastBlockRadius: Double = 24.0,
        val stuckRecovery: StuckRecoverySettings = StuckRecoverySettings()
    )

    /**
     * Both boolean switches default to false, and the tick and distance values keep their defaults
     * either way. lateralAvoidanceOffsets pairs each magnitude (4, 7 and 10) with its negative.
     */
    data class StuckRecoverySettings(
        val allowBlockBreaking: Boolean = false,
        val allowTunnelChewing: Boolean = false,
        val earlyLandingTimeoutTicks: Long = 200L,
        val stuckBreakoutTicks: Long = 60L,
        val tunnelModeTicks: Long = 300L,
        val tunnelChewIntervalTicks: Long = 6L,
        val progressDistanceSquared: Double = 1.0,
        val obstacleProbeDistance: Double = 3.5,
        val obstacleAscentHeight: Double = 12.0,
        val lateralAvoidanceHeight: Double = 6.0,
        val lateralAvoidanceOffsets: List<Double> = listOf(4.0, -4.0, 7.0, -7.0, 10.0, -10.0),
        val breakoutRadius: Int = 3,
        val tunnelForwardLength: Int = 5,
        val tunnelSideRadius: Int = 2,
        val tunnelDownRadius: Int = 1,
        val tunnelUpRadius: Int = 3
    )

    /**
     * trailParticle is a typed Particle, unlike the string-based sound names.
     */
    data class ParticleSettings(
        val enabled: Boolean = true,
        val trailParticle: Particle = Particle.SOUL_FIRE_FLAME,
        val trailCount: Int = 4,
        val trailSpread: Double = 0.18,
        val trailExtra: Double = 0.01
    )

    /**
     * Sound names are plain strings, so a misspelled name is not caught when this object is built.
     */
    data class SoundSettings(
        val enabled: Boolean = true,
        val takeoff: String = "ENTITY_HAPPY_GHAST_HURT",
        val cruising: String = "ENTITY_HAPPY_GHAST_RIDING",
        val landing: String = "ENTITY_ALLAY_AMBIENT_WITH_ITEM",
        val denied: String = "ENTITY_VILLAGER_NO"
    )

    /**
     * displayFormat holds markup tags and a <name> token as literal text, and nothing here fills
     * them in.
     */
    data class NPCSettings(
        val displayFormat: String = "<gold>Sky Captain <yellow><name>",
        val profession: Villager.Profession = Villager.Profession.CARTOGRAPHER,
        val glowing: Boolean = false,
        val invulnerable: Boolean = true,
        val silent: Boolean = true,
        val collidable: Boolean = false
    )

    /**
     * With rows set to 3 and nine slots to an inventory row, there are 27 slots, so the default
     * closeSlot of 26 is the last zero-based index. Changing rows does not move it.
     */
    data class GuiSettings(
        val title: String = "<gold>Choose Your Route",
        val rows: Int = 3,
        val fillerMaterial: Material = Material.GRAY_STAINED_GLASS_PANE,
        val closeSlot: Int = 26
    )

}
