/*
 * Starts the plugin on a Server rooted in a temporary folder, either with loadPlugin on
 * target/classes or through TestServer, and checks the enable and disable paths through the server
 * log, the world's entities and the plugin's managers. Console lines such as "join", "as", "spawn"
 * and "stop" drive the server and append to server.log, so assertions read the log's tail right
 * after the lines that produced it. Each test gets a fresh root, so a config written on one start
 * is reused only where a test stops and reloads the plugin on the same server.
 */
package me.aldato.ghasttaxi

import java.io.File
import me.aldato.ghasttaxi.command.TaxiCommand
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.entity.EntityType
import org.bukkit.entity.Mob
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.persistence.PersistentDataType
import org.bukkit.standin.Console
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginEnableTest {
    /**
     * JUnit makes a new empty folder for each test, so no config.yml or world state carries over
     * between tests.
     */
    @TempDir
    lateinit var root: File

    @Test
    fun `enable writes the bundled config, loads it, binds both commands and registers the listeners`() {
        val server = Server(root)
        // Loading straight from target/classes with no config.yml in the plugin folder makes the
        // enable write the bundled file first; TestServer instead writes an edited copy before it
        // loads.
        val plugin = server.loadPlugin(File("target/classes")) as GhastTaxiPlugin

        val written = File(root, "plugins/GhastTaxi/config.yml")
        assertEquals(File("target/classes/config.yml").readText(), written.readText())
        assertEquals(setOf("harbor", "outpost", "citadel"), plugin.configManager.config.destinations.keys)
        // The counts in the enable line are the loaded destinations, harbor, outpost and citadel,
        // and the captains found at start, none on a fresh world.
        assertTrue(server.log.contains("[GhastTaxi] GhastTaxi enabled with 3 destinations and 0 Sky Captains."))
        listOf("taxi", "ghasttaxi").forEach {
            assertTrue(server.getCommand(it).executor is TaxiCommand)
            assertTrue(server.getCommand(it).tabCompleter is TaxiCommand)
        }

        val console = Console(server)
        // alice stands by the captain she just placed, so her right-click lands on it and is
        // cancelled, and the ghast spawned at 5 70 5 falls close to that captain and is refused.
        listOf("join alice op", "as alice /taxi setnpc Bob", "interact alice", "spawn ghast 5 70 5").forEach(console::execute)
        // takeLast(2)[0] is the interact line, because the spawn reply is the last line logged.
        assertTrue(server.log.takeLast(2)[0].endsWith("(cancelled)"))
        assertEquals("spawn of GHAST cancelled", server.log.last())
        // Quitting in the middle of a ride must take the taxi ghast away with it, so no happy
        // ghast is left in the world.
        listOf("give alice emerald 2", "as alice /taxi travel harbor", "quit alice").forEach(console::execute)
        assertTrue(server.getWorld("world").entities.none { it.type == EntityType.HAPPY_GHAST })
    }

    @Test
    fun `a start reads the config file on disk, not the bundled one`() {
        // Cutting the text at "  citadel:" drops the citadel entry and everything after it, so a
        // count of two proves the edited file on disk was read rather than the bundled one.
        val taxi = TestServer(root) { it.substringBefore("  citadel:") }
        assertTrue(taxi.server.log.contains("[GhastTaxi] GhastTaxi enabled with 2 destinations and 0 Sky Captains."))
        taxi.run("stop")
        assertEquals("[GhastTaxi] GhastTaxi disabled.", taxi.server.log.last())
    }

    @Test
    fun `disable ends rides, closes menus, removes taxi ghasts and stops the captains turning`() {
        val taxi = TestServer(root)
        // After these lines bob is riding toward harbor and alice has the route menu open, so stop
        // has a ride, a menu and a taxi ghast to clean up.
        taxi.run("join alice op", "as alice /taxi setnpc Bob", "join bob 2 64 0.5", "give bob emerald 2", "as bob /taxi travel harbor", "as alice /taxi")
        // Only bob is told of a cancelled flight because he is the only rider, and his message
        // comes before the disable line.
        assertEquals(listOf("[to bob] Your flight has been cancelled.", "[GhastTaxi] GhastTaxi disabled."), taxi.run("stop"))
        assertEquals(null, taxi.server.getPlayerExact("bob").vehicle)
        assertEquals("open: Inventory", taxi.run("inv alice")[0])
        assertTrue(taxi.entities("HAPPY_GHAST").isEmpty())
        // With turning still running the captain would swing toward alice, 10 blocks east; keeping
        // the yaw it was placed with shows the turning task stopped.
        taxi.run("tp alice 10 64 0.5", "wait 20")
        assertTrue(taxi.entities("VILLAGER").single().endsWith("yaw -180.0"))
    }

    @Test
    fun `enable finds the captains and removes taxi ghasts left without a ride`() {
        val taxi = TestServer(root)
        // stop disables the plugin but leaves the villager in the world, so the next enable has to
        // find it again.
        taxi.run("join alice op", "as alice /taxi setnpc Bob", "stop")
        val world = taxi.server.getWorld("world")
        val orphan = world.spawnEntity(Location(world, 5.0, 70.0, 5.0), EntityType.HAPPY_GHAST)
        // The taxi_ghast byte in the entity's persistent data marks a ghast as a taxi; with no
        // ride attached, this one counts as left over.
        orphan.persistentDataContainer.set(NamespacedKey(taxi.plugin, "taxi_ghast"), PersistentDataType.BYTE, 1)
        File(root, "plugins/GhastTaxi/config.yml").apply { writeText(readText().replace("glowing: false", "glowing: true")) }

        // The second load on the same server reads the edited config.yml, so the captain it finds
        // must pick up glowing from it.
        val again = taxi.server.loadPlugin(File("target/classes")) as GhastTaxiPlugin
        assertTrue(taxi.server.log.contains("[GhastTaxi] GhastTaxi enabled with 3 destinations and 1 Sky Captains."))
        assertEquals("Bob", again.npcManager.getAll().single().name)
        assertTrue(world.entities.single { it.type == EntityType.VILLAGER }.isGlowing)
        assertTrue(orphan.isDead)
    }

    @Test
    fun `an enable that fails partway still disables what did start`() {
        val taxi = TestServer(root)
        taxi.run("stop")
        val world = taxi.server.getWorld("world")
        // A ghast whose remove throws makes the start-up removal of leftover taxi ghasts fail
        // partway through the enable.
        val stuck = object : Mob(EntityType.HAPPY_GHAST, Location(world, 5.0, 70.0, 5.0)) {
            override fun remove() = throw IllegalStateException("stuck ghast")
        }
        stuck.persistentDataContainer.set(NamespacedKey(taxi.plugin, "taxi_ghast"), PersistentDataType.BYTE, 1)
        taxi.server.addEntity(stuck, CreatureSpawnEvent.SpawnReason.CUSTOM)

        // The failure is logged as SEVERE and the disable still runs, so whatever had already
        // started is shut down again.
        taxi.server.loadPlugin(File("target/classes"))
        assertEquals(
            listOf("[SEVERE] Error occurred while enabling GhastTaxi: java.lang.IllegalStateException: stuck ghast", "[GhastTaxi] GhastTaxi disabled."),
            taxi.server.log.takeLast(2)
        )
    }
}
