/*
 * Handles the reload subcommand: a sender holding either the reload or the admin permission
 * reloads the config, then the NPCs, then closes open taxi menus.
 */
package me.aldato.ghasttaxi.command

import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.service.NPCManager
import me.aldato.ghasttaxi.service.TaxiService
import org.bukkit.command.CommandSender

class ReloadCommand(
    private val configManager: ConfigManager,
    private val npcManager: NPCManager,
    private val taxiService: TaxiService
) {
    fun execute(sender: CommandSender): Boolean {
        if (!sender.hasPermission("ghasttaxi.reload") && !sender.hasPermission("ghasttaxi.admin")) {
            sender.sendMessage(configManager.message("no-permission"))
            // Returning true, even on denial, stops Bukkit from printing the plugin.yml usage
            // text.
            return true
        }

        configManager.reload()
        npcManager.reload()
        taxiService.closeMenus()
        sender.sendMessage(configManager.message("config-reloaded"))
        return true
    }
}
