// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** A command that a plugin declares in its plugin.yml. */
public class Command {
    private final String usage;
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String usage, JavaPlugin owner) {
        this.usage = usage;
        this.owner = owner;
    }

    public String getUsage() { return usage; }
    public JavaPlugin getOwner() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
    public void setTabCompleter(TabCompleter completer) { tabCompleter = completer; }
}
