/*
 * Starts a TestServer with the bundled config.yml edited by text replacement and checks what
 * ConfigManager makes of it. Numbers outside their range are clamped, unknown names fall back with
 * a warning, configured messages override the defaults and take placeholders, and destinations
 * without a world are dropped. Each replace only applies while the bundled file holds that exact
 * text, so the defaults in config.yml must keep those lines for these tests to exercise anything.
 */
package me.aldato.ghasttaxi.config

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.entity.Villager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigManagerTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `out-of-range numbers are clamped`() {
        val config = TestServer(root) {
            it.replace("flight-tick-interval: 2", "flight-tick-interval: 0")
                .replace("cruise-height: 28.0", "cruise-height: 5")
                .replace("flight-velocity-smoothing: 0.3", "flight-velocity-smoothing: 2.0")
                .replace("rows: 3", "rows: 9")
                .replace("breakout-radius: 3", "breakout-radius: 0")
        }.plugin.configManager.config
        // Each value is pushed to its nearest bound: interval 0 up to 1 tick, height 5 up to 8,
        // smoothing 2.0 down to 1.0, rows 9 down to 6 and breakout radius 0 up to 1.
        assertEquals(1L, config.settings.flightTickInterval)
        assertEquals(8.0, config.settings.cruiseHeight)
        assertEquals(1.0, config.settings.flightVelocitySmoothing)
        assertEquals(6, config.gui.rows)
        assertEquals(1, config.settings.stuckRecovery.breakoutRadius)
    }

    @Test
    fun `unknown names fall back with a warning, and names match in any case`() {
        val taxi = TestServer(root) {
            it.replace("trail-particle: SOUL_FIRE_FLAME", "trail-particle: sparkles")
                .replace("profession: CARTOGRAPHER", "profession: wizard")
                .replace("filler-material: GRAY_STAINED_GLASS_PANE", "filler-material: black_stained_glass_pane")
                .replace("material: EMERALD", "material: rubies")
                .replace("icon: COMPASS", "icon: sextant")
        }
        val config = taxi.plugin.configManager.config
        // The unknown particle and profession fall back to the bundled values, while the lowercase
        // filler name still matches its material.
        assertEquals(Particle.SOUL_FIRE_FLAME, config.particles.trailParticle)
        assertEquals(Villager.Profession.CARTOGRAPHER, config.npc.profession)
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, config.gui.fillerMaterial)
        // An unmatched fare material on harbor becomes diamond and an unknown icon on outpost
        // becomes gold ingot; only the particle and profession warnings are checked in the log.
        assertEquals(Material.DIAMOND, config.destinations.getValue("harbor").price.type)
        assertEquals(Material.GOLD_INGOT, config.destinations.getValue("outpost").icon)
        assertTrue(taxi.server.log.contains("[GhastTaxi] WARNING: Unknown particle 'sparkles' in config, using SOUL_FIRE_FLAME."))
        assertTrue(taxi.server.log.contains("[GhastTaxi] WARNING: Unknown villager profession 'wizard' in config, using CARTOGRAPHER."))
    }

    @Test
    fun `configured messages override the defaults and take placeholders`() {
        // The appended messages section sets arrival; its <aqua> tag becomes a section-sign colour
        // code and {destination} is filled from the map.
        val manager = TestServer(root) { "$it\nmessages:\n  arrival: \"<aqua>Landed at {destination}\"\n" }.plugin.configManager
        assertEquals("§bLanded at Harbor", manager.message("arrival", mapOf("destination" to "Harbor")))
        // A key the file leaves unset keeps its built-in text, and a key with no text anywhere
        // comes back as the key itself.
        assertEquals("§eYour flight has been cancelled.", manager.message("flight-cancelled"))
        assertEquals("no-such-key", manager.message("no-such-key"))
    }

    @Test
    fun `a destination without a world is skipped and a fare is at least one item`() {
        // Removing the world line that sits above "x: 0" leaves outpost without a world, as the
        // log confirms; citadel's fare amount of 0 is raised to 1.
        val taxi = TestServer(root) { it.replace("    world: world\n    x: 0\n", "    x: 0\n").replace("amount: 3", "amount: 0") }
        val destinations = taxi.plugin.configManager.config.destinations
        assertEquals(setOf("harbor", "citadel"), destinations.keys)
        assertEquals(1, destinations.getValue("citadel").price.amount)
        assertTrue(taxi.server.log.contains("[GhastTaxi] WARNING: Destination 'outpost' is missing a world and was skipped."))
    }
}
