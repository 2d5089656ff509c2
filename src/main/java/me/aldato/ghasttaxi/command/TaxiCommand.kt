/*
 * Dispatches /taxi subcommands and supplies their tab completion. With no arguments, a permitted
 * player gets the taxi menu. Otherwise the first argument routes to list, travel, setnpc or the
 * shared reload handler, and anything else prints usage. Each handler checks the sender type and
 * permissions itself and returns true, so onCommand always returns true.
 */
package me.aldato.ghasttaxi.command

import me.aldato.ghasttaxi.config.ConfigManager
import me.aldato.ghasttaxi.service.NPCManager
import me.aldato.ghasttaxi.service.TaxiService
import me.aldato.ghasttaxi.util.MessageUtils
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

class TaxiCommand(
    private val configManager: ConfigManager,
    private val npcManager: NPCManager,
    private val taxiService: TaxiService,
    private val reloadCommand: ReloadCommand
) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (args.isEmpty()) {
            // The bare command needs a player to open the menu for, so other senders get the
            // players-only message.
            val player = sender as? Player ?: run {
                sender.sendMessage(configManager.message("players-only"))
                return true
            }
            if (!player.hasPermission("ghasttaxi.use")) {
                player.sendMessage(configManager.message("no-permission"))
                return true
            }
            taxiService.openTaxiMenu(player)
            return true
        }

        // Lowercasing makes subcommands case-insensitive, so 'LIST' and 'List' both reach
        // handleList; only travel and setnpc receive the remaining arguments.
        return when (args[0].lowercase()) {
            "list" -> handleList(sender)
            "travel" -> handleTravel(sender, args)
            "setnpc" -> handleSetNpc(sender, args)
            "reload" -> reloadCommand.execute(sender)
            else -> handleUnknownSubcommand(sender)
        }
    }

    /**
     * Suggestions depend on permissions: subcommand names for the first argument, destination keys
     * for the second argument of travel, and an empty list in every other case, such as after
     * setnpc.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): MutableList<String> {
        return when {
            // The prefix match ignores case, so typing 'TR' with the use permission yields
            // [travel], and an empty first argument yields every permitted entry.
            args.size == 1 -> {
                mutableListOf<String>().apply {
                    if (sender.hasPermission("ghasttaxi.use")) {
                        add("list")
                        add("travel")
                    }
                    // Only the admin permission adds these two entries.
                    if (sender.hasPermission("ghasttaxi.admin")) {
                        addAll(listOf("reload", "setnpc"))
                    }
                }.filter { it.startsWith(args[0], ignoreCase = true) }
                    .distinct()
                    .sorted()
                    .toMutableList()
            }

            args.size == 2 && args[0].equals("travel", ignoreCase = true) && sender.hasPermission("ghasttaxi.use") -> {
                // Offers the same destination keys that handleList prints, filtered by the typed
                // prefix; it does not filter by per-destination access.
                configManager.config.destinations.keys
                    .filter { it.startsWith(args[1], ignoreCase = true) }
                    .sorted()
                    .toMutableList()
            }

            else -> mutableListOf()
        }
    }

    private fun handleSetNpc(sender: CommandSender, args: Array<out String>): Boolean {
        if (!sender.hasPermission("ghasttaxi.setnpc") && !sender.hasPermission("ghasttaxi.admin")) {
            sender.sendMessage(configManager.message("no-permission"))
            return true
        }

        val player = sender as? Player ?: run {
            sender.sendMessage(configManager.message("players-only"))
            return true
        }

        if (args.size < 2) {
            player.sendMessage(MessageUtils.colorize("<yellow>Usage: /taxi setnpc <name>"))
            return true
        }

        // Every word after 'setnpc' is joined with single spaces, so '/taxi setnpc Sky Captain'
        // gives the name 'Sky Captain'.
        val name = args.drop(1).joinToString(" ").trim()
        val npc = npcManager.createNpc(player, name)
        // The confirmation reports the name returned on the created NPC rather than the typed
        // text.
        player.sendMessage(configManager.message("npc-created", mapOf("npc_name" to npc.name)))
        return true
    }

    private fun handleList(sender: CommandSender): Boolean {
        if (!sender.hasPermission("ghasttaxi.use")) {
            sender.sendMessage(configManager.message("no-permission"))
            return true
        }

        // Non-player senders see every destination; players only those they may access.
        val visible = configManager.config.destinations.values
            .sortedBy { it.displayName.lowercase() }
            .filter { sender !is Player || it.hasAccess(sender) }

        // This list is empty when no destinations are configured or when the player can access
        // none of them.
        if (visible.isEmpty()) {
            sender.sendMessage(configManager.message("no-destinations"))
            return true
        }

        sender.sendMessage(MessageUtils.colorize("<gold>Available routes:"))
        visible.forEach { destination ->
            sender.sendMessage(
                MessageUtils.colorize(
                    "<yellow>- ${destination.key} <gray>(${destination.formattedPrice()}) -> ${destination.displayName}"
                )
            )
        }
        return true
    }

    private fun handleTravel(sender: CommandSender, args: Array<out String>): Boolean {
        val player = sender as? Player ?: run {
            sender.sendMessage(configManager.message("players-only"))
            return true
        }

        if (!player.hasPermission("ghasttaxi.use")) {
            player.sendMessage(configManager.message("no-permission"))
            return true
        }

        if (args.size < 2) {
            player.sendMessage(MessageUtils.colorize("<yellow>Usage: /taxi travel <destination>"))
            return true
        }

        // Travel needs an NPC within the configured search radius; without one, no ride is
        // attempted.
        val npc = npcManager.findNearbyNpc(player.location, configManager.config.settings.npcSearchRadius)
        if (npc == null) {
            player.sendMessage(configManager.message("must-be-near-npc"))
            return true
        }

        // Only args[1] is used as the destination, and extra words are ignored. startRide returns
        // its outcome as a value, which handleStartResult turns into player feedback.
        taxiService.handleStartResult(player, taxiService.startRide(player, npc, args[1]))
        return true
    }

    /**
     * Reached for any first argument that matches no subcommand; it shows every subcommand
     * regardless of the sender's permissions.
     */
    private fun handleUnknownSubcommand(sender: CommandSender): Boolean {
        sender.sendMessage(MessageUtils.colorize("<yellow>Usage: /taxi [list|travel <destination>|setnpc <name>|reload]"))
        return true
    }
}
