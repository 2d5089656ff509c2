/*
 * Wires the plugin together when it is enabled. The default config is written, then the config,
 * NPC and taxi services are built in dependency order, and each runs its startup step as it is
 * created. Commands and event listeners are registered only after all three services exist. On
 * disable, only the services that were actually constructed are shut down.
 */
package me.aldato.ghasttaxi

import me.aldato.ghasttaxi.command.CommandManager
import me.aldato.ghasttaxi.command.ReloadCommand
import me.aldato.ghasttaxi.command.TaxiCommand
import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.listener.EntitySpawnListener
import me.aldato.ghasttaxi.listener.NPCInteractListener
import me.aldato.ghasttaxi.listener.RideListener
import me.aldato.ghasttaxi.service.NPCManager
import me.aldato.ghasttaxi.service.TaxiService
import org.bukkit.plugin.java.JavaPlugin

class GhastTaxiPlugin : JavaPlugin() {
    /**
     * Other classes can read these but not assign them; they are set once in onEnable, and reading
     * one before then throws.
     */
    lateinit var configManager: ConfigManager
        private set
    lateinit var npcManager: NPCManager
        private set
    lateinit var taxiService: TaxiService
        private set
    lateinit var commandManager: CommandManager
        private set

    override fun onEnable() {
        saveDefaultConfig()
        configManager = ConfigManager(this).also(ConfigManager::load)
        npcManager = NPCManager(this, configManager).also(NPCManager::loadExistingNpcs)
        // Created after the NPC manager because it takes it as a dependency; it runs its cleanup
        // step immediately.
        taxiService = TaxiService(this, configManager, npcManager).also(TaxiService::cleanupOrphanedGhasts)

        val reloadCommand = ReloadCommand(configManager, npcManager, taxiService)
        val taxiCommand = TaxiCommand(configManager, npcManager, taxiService, reloadCommand)
        commandManager = CommandManager(this, taxiCommand).also(CommandManager::registerCommands)

        server.pluginManager.registerEvents(NPCInteractListener(npcManager, taxiService), this)
        server.pluginManager.registerEvents(RideListener(taxiService), this)
        server.pluginManager.registerEvents(EntitySpawnListener(configManager, npcManager, taxiService), this)

        logger.info("GhastTaxi enabled with ${configManager.config.destinations.size} destinations and ${npcManager.getAll().size} Sky Captains.")
    }

    override fun onDisable() {
        // This guard covers an onEnable that threw partway through, which leaves later lateinit
        // fields unassigned.
        if (::npcManager.isInitialized) {
            npcManager.shutdown()
        }
        if (::taxiService.isInitialized) {
            taxiService.shutdown()
        }
        logger.info("GhastTaxi disabled.")
    }
}
