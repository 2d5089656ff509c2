package me.aldato.ghasttaxi

import java.io.File
import org.bukkit.Server
import org.bukkit.standin.Console

/**
 * The stand-in server in a folder of its own, with the plugin loaded from target/classes as the
 * server loads a jar. The edit is applied to the bundled config.yml before the plugin starts.
 */
class TestServer(root: File, configEdit: (String) -> String = { it }) {
    val server = Server(root)
    private val console = Console(server)
    val plugin: GhastTaxiPlugin

    init {
        val config = File(root, "plugins/GhastTaxi/config.yml")
        config.parentFile.mkdirs()
        config.writeText(configEdit(File("target/classes/config.yml").readText()))
        plugin = server.loadPlugin(File("target/classes")) as GhastTaxiPlugin
    }

    /** Runs console lines and returns what they printed. */
    fun run(vararg lines: String): List<String> {
        val from = server.log.size
        lines.forEach(console::execute)
        return server.log.subList(from, server.log.size).toList()
    }

    fun entities(type: String): List<String> = run("entities").filter { it.split(" ")[1] == type }
}
