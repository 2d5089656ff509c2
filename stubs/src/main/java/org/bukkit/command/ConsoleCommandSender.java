// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/** The server console: it holds every permission and prints what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(ChatColor.stripColor(message));
    }
}
