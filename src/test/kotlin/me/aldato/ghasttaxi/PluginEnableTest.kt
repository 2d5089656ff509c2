package me.aldato.ghasttaxi

import java.io.File
import me.aldato.ghasttaxi.command.TaxiCommand
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginEnableTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `enable writes the bundled config, loads it, binds both commands and registers the listeners`() {
        val server = Server(root)
        val plugin = server.loadPlugin(File("target/classes")) as GhastTaxiPlugin

        val written = File(root, "plugins/GhastTaxi/config.yml")
        assertEquals(File("target/classes/config.yml").readText(), written.readText())
        assertEquals(setOf("harbor", "outpost", "citadel"), plugin.configManager.config.destinations.keys)
        assertTrue(server.log.contains("[GhastTaxi] GhastTaxi enabled with 3 destinations and 0 Sky Captains."))
        listOf("taxi", "ghasttaxi").forEach {
            assertTrue(server.getCommand(it).executor is TaxiCommand)
            assertTrue(server.getCommand(it).tabCompleter is TaxiCommand)
        }

        val taxi = TestServer(File(root, "second")).apply { run("join alice op", "as alice /taxi setnpc Bob") }
        assertTrue(taxi.run("interact alice").single().endsWith("(cancelled)"))
        assertEquals(listOf("spawn of GHAST cancelled"), taxi.run("spawn ghast 5 70 5"))
        taxi.run("give alice emerald 2", "as alice /taxi travel harbor")
        assertEquals(listOf("[to alice] Your flight has been cancelled."), taxi.run("kill alice").take(1))
    }

    @Test
    fun `a start reads the config file on disk, not the bundled one`() {
        val taxi = TestServer(root) { it.substringBefore("  citadel:") }
        assertTrue(taxi.server.log.contains("[GhastTaxi] GhastTaxi enabled with 2 destinations and 0 Sky Captains."))
        taxi.run("stop")
        assertEquals("[GhastTaxi] GhastTaxi disabled.", taxi.server.log.last())
    }
}
