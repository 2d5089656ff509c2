// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String node);

    void sendMessage(String message);
}
