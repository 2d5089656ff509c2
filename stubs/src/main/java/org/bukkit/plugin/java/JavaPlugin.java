// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

/** A plugin's main class; the server makes it with its no-arg constructor, then calls init. */
public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URL configResource;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder, URL configResource) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.configResource = configResource;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.print("[" + name + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public Logger getLogger() { return logger; }

    public Command getCommand(String commandName) {
        Command command = server.getCommand(commandName);
        return command != null && command.getOwner() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Loads the file alone; Bukkit also sets the jar's config.yml as defaults, so keys missing
        // from the file fall back to it.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    /** Copies the config.yml in the plugin's jar to the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        // With no config.yml in the jar this returns quietly; Bukkit's saveResource throws
        // IllegalArgumentException.
        if (file.exists() || configResource == null) return;
        try (InputStream in = configResource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
