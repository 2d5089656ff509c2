// Stands in for the Paper/Bukkit server, which can't be had here.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/** The host: worlds, players, plugins, the scheduler and the tick that moves entities. */
public class Server {
    /** Every line printed on the console, for tests to read. */
    public final List<String> log = new ArrayList<>();
    public final CommandSender console = new ConsoleCommandSender();
    private final File root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);

    /** A server whose plugins/ folder lies under root. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
    }

    public void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    /**
     * Returns a snapshot copy, whereas Bukkit returns a reused, unmodifiable view of the online
     * players.
     */
    public List<Player> getOnlinePlayers() { return new ArrayList<>(players); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Command getCommand(String name) { return commands.get(name.toLowerCase()); }
    public String getPermissionDefault(String node) { return permissionDefaults.get(node); }
    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins); }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            for (Entity entity : world.entities) {
                if (entity.getUniqueId().equals(id)) return entity;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        return getEntity(id) instanceof Player player ? player : null;
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Reads plugin.yml from the jar (or classes folder), makes the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), loader.findResource("config.yml"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((command, entry) -> commands.put(command.toLowerCase(),
            new Command(entry == null ? "" : String.valueOf(entry.getOrDefault("usage", "")), plugin)));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((node, entry) -> permissionDefaults.put(node,
            entry == null ? "op" : String.valueOf(entry.getOrDefault("default", "op"))));
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            print("[SEVERE] Error occurred while enabling " + name + ": " + e);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** onDisable, then the plugin's tasks, listeners and commands go. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugins.remove(plugin)) return;
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            print("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterEvents(plugin);
        commands.values().removeIf(command -> command.getOwner() == plugin);
    }

    public Player join(String name, boolean op, Location location) {
        Player player = new Player(name, op, location);
        players.add(player);
        location.getWorld().entities.add(player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.leaveVehicle();
        player.setOnline(false);
        players.remove(player);
        removeEntity(player);
    }

    /** A living entity's spawn fires CreatureSpawnEvent; a cancelled spawn adds nothing. */
    public boolean addEntity(Entity entity, SpawnReason reason) {
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
                return false;
            }
        }
        entity.getWorld().entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entity.getWorld().entities.remove(entity);
    }

    public void moveToWorld(Entity entity, World from, World to) {
        from.entities.remove(entity);
        to.entities.add(entity);
    }

    /** One tick: due tasks run, then each entity not riding moves by its velocity unless a block is in the way. */
    public void tick() {
        scheduler.heartbeat();
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                Vector velocity = entity.getVelocity();
                if (entity.getVehicle() != null || entity.isDead() || velocity.lengthSquared() == 0) continue;
                Location next = entity.getLocation().add(velocity);
                boolean blocked = false;
                for (double dy : new double[] {0, entity.getHeight() / 2, entity.getHeight() - 0.01}) {
                    blocked |= !world.getBlockAt(next.clone().add(0, dy, 0)).isPassable();
                }
                if (blocked) {
                    entity.setVelocity(new Vector(0, 0, 0));
                } else {
                    entity.teleport(next);
                }
            }
        }
    }

    /** Runs a command line (without its slash) for the sender through the plugin.yml command's executor. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (!command.getExecutor().onCommand(sender, command, words[0], args) && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[SEVERE] /" + line + " failed: " + e);
        }
    }

    /** The completions of the last word of a command line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        if (completer == null || words.length < 2) return List.of();
        return completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
