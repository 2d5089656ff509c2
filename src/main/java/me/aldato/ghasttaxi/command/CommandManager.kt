/*
 * Binds one shared TaxiCommand as both executor and tab completer for the 'taxi' and 'ghasttaxi'
 * commands. Any name that is not declared in plugin.yml is logged as severe and skipped.
 */
package me.aldato.ghasttaxi.command

import me.aldato.ghasttaxi.GhastTaxiPlugin

class CommandManager(
    private val plugin: GhastTaxiPlugin,
    private val taxiCommand: TaxiCommand
) {
    fun registerCommands() {
        listOf("taxi", "ghasttaxi").forEach { commandName ->
            val command = plugin.getCommand(commandName)
            if (command == null) {
                plugin.logger.severe("Command '$commandName' is missing from plugin.yml.")
                return@forEach
            }

            command.setExecutor(taxiCommand)
            command.tabCompleter = taxiCommand
        }
    }
}
