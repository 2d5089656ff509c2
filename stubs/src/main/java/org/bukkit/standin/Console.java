// Stands in for the Paper/Bukkit server's console, which can't be had here.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads console lines (HOST.md's table) and does what each says; tests call execute with the same lines. */
public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    /** java -jar standin-server.jar plugin.jar...: loads the plugins, then reads lines until stop or the end of input. */
    public static void main(String[] jars) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : jars) server.loadPlugin(new File(jar));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console.execute(line);
        }
        console.execute("stop");
    }

    public void execute(String line) {
        String[] w = line.trim().split(" +");
        try {
            run(line.stripLeading(), w);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("Can't read '" + line.trim() + "': " + e.getMessage());
        }
    }

    private void run(String line, String[] w) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.console, line.substring(1));
            return;
        }
        switch (w[0]) {
            case "" -> { }
            case "as" -> server.dispatchCommand(player(w[1]), command(line, 2));
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.console : player(w[1]);
                server.print(String.join(" ", server.tabComplete(sender, command(line, 2))));
            }
            case "join" -> {
                boolean op = w.length > 2 && w[2].equals("op");
                int at = op ? 3 : 2;
                Location spawn = w.length > at ? location(w, at) : new Location(server.getWorld("world"), 0.5, 64, 0.5);
                if (server.getPlayerExact(w[1]) != null) throw new IllegalArgumentException(w[1] + " is online already");
                server.join(w[1], op, spawn);
                server.print(w[1] + " joined" + (op ? " as op" : "") + " at " + spawn);
            }
            case "quit" -> {
                server.quit(player(w[1]));
                server.print(w[1] + " left");
            }
            case "tp" -> {
                Player player = player(w[1]);
                player.leaveVehicle();
                player.teleport(location(w, 2));
            }
            case "give" -> {
                ItemStack stack = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3]));
                server.print("gave " + w[1] + " " + describe(stack) + (player(w[1]).getInventory().addItem(stack).isEmpty() ? "" : " (some did not fit)"));
            }
            case "perm" -> player(w[1]).grant(w[2]);
            case "interact" -> interact(player(w[1]));
            case "inv" -> inventory(player(w[1]));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            case "drag" -> {
                Player player = player(w[1]);
                InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory());
                // Places nothing whether or not the event is cancelled; a real drag spreads the
                // cursor stack over the dragged slots.
                server.print("drag over " + String.join(" ", Arrays.copyOfRange(w, 2, w.length)) + (call(event) ? " cancelled" : ": nothing placed"));
            }
            case "sneak" -> sneak(player(w[1]));
            case "damage" -> damage(target(w[1]), Double.parseDouble(w[2]));
            // Goes straight to death with no damage event, where the real /kill deals damage first
            // and so fires EntityDamageEvent.
            case "kill" -> die(living(target(w[1])));
            case "spawn" -> {
                Entity entity = Entity.create(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), location(w, 2));
                boolean added = server.addEntity(entity, SpawnReason.NATURAL);
                server.print(added ? "spawned " + describe(entity) : "spawn of " + entity.getType() + " cancelled");
            }
            case "fill" -> fill(w);
            case "entities" -> {
                for (World world : server.getWorlds()) {
                    for (Entity entity : world.getEntities()) server.print(describe(entity));
                }
            }
            case "wait" -> {
                for (long tick = Long.parseLong(w[1]); tick > 0; tick--) server.tick();
            }
            case "stop" -> {
                for (JavaPlugin plugin : server.getPlugins()) server.disablePlugin(plugin);
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private static String command(String line, int skip) {
        String rest = line.split(" +", skip + 1)[skip];
        if (!rest.startsWith("/")) throw new IllegalArgumentException("a command starts with /");
        return rest.substring(1);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    /** A player's name, or the first 8 characters of an entity's UUID. */
    private Entity target(String name) {
        Player player = server.getPlayerExact(name);
        if (player != null) return player;
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().toString().startsWith(name)) return entity;
            }
        }
        throw new IllegalArgumentException("no entity " + name);
    }

    private static LivingEntity living(Entity entity) {
        if (entity instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(entity.getType() + " is not alive");
    }

    private Location location(String[] w, int at) {
        World world = server.getWorld(w.length > at + 3 ? w[at + 3] : "world");
        if (world == null) throw new IllegalArgumentException("no world " + w[at + 3]);
        return new Location(world, Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private void interact(Player player) {
        Entity nearest = null;
        // Picks the nearest entity within 5 blocks of the player's feet, whatever way the player
        // faces; a real client sends the entity it aims at.
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity == player || entity.getLocation().distance(player.getLocation()) > 5) continue;
            if (nearest == null || entity.getLocation().distance(player.getLocation()) < nearest.getLocation().distance(player.getLocation())) {
                nearest = entity;
            }
        }
        if (nearest == null) throw new IllegalArgumentException("nothing within 5 blocks of " + player.getName());
        boolean cancelled = call(new PlayerInteractEntityEvent(player, nearest));
        server.print(player.getName() + " right-clicked " + describe(nearest) + (cancelled ? " (cancelled)" : ""));
    }

    private void inventory(Player player) {
        InventoryView view = player.getOpenInventory();
        server.print("open: " + strip(view.getTopInventory().getTitle()));
        if (view.getTopInventory() != player.getInventory()) printSlots(view.getTopInventory());
        server.print("own items:");
        printSlots(player.getInventory());
    }

    private void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) server.print("  " + slot + ": " + describe(inventory.getItem(slot)));
        }
    }

    /** Slots past the top inventory's are the player's own, counted on from there. */
    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        Inventory inventory = slot < top.getSize() ? top : view.getBottomInventory();
        // Raw slots past the top map straight onto own slots here: with a 27-slot chest, slot 27
        // is own slot 0, while in a real view it is own slot 9 and the last 9 raw slots are the
        // hotbar 0 to 8.
        int index = slot < top.getSize() ? slot : slot - top.getSize();
        ItemStack current = inventory.getItem(index);
        // If not cancelled, the whole stack leaves its slot and is added to the player's own
        // inventory; a real click picks it up onto the cursor.
        if (call(new InventoryClickEvent(view, player, current))) {
            server.print("click on " + slot + " cancelled");
        } else if (current != null) {
            inventory.setItem(index, null);
            player.getInventory().addItem(current);
            server.print(player.getName() + " took " + describe(current));
        } else {
            server.print("slot " + slot + " is empty");
        }
    }

    private void sneak(Player player) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null) throw new IllegalArgumentException(player.getName() + " is not riding");
        if (call(new EntityDismountEvent(player, vehicle))) {
            server.print("dismount cancelled");
        } else {
            player.leaveVehicle();
            server.print(player.getName() + " got off " + vehicle.getType());
        }
    }

    private void damage(Entity target, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(target, amount);
        if (call(event)) {
            server.print("damage to " + describe(target) + " cancelled");
        } else if (target.isInvulnerable() || !(target instanceof LivingEntity)) {
            server.print(describe(target) + " is not hurt");
        } else {
            LivingEntity living = (LivingEntity) target;
            living.setHealth(living.getHealth() - event.getDamage());
            server.print(describe(target) + " health " + living.getHealth());
            if (living.getHealth() <= 0) die(living);
        }
    }

    /** The death event, then the entity is gone; a dead player stays online and comes back with full health. */
    private void die(LivingEntity entity) {
        entity.setHealth(0);
        server.getPluginManager().callEvent(entity instanceof Player player ? new PlayerDeathEvent(player) : new EntityDeathEvent(entity));
        server.print(describe(entity) + " died");
        if (entity instanceof Player) {
            entity.leaveVehicle();
            // Back to 20 health where the player fell, with no respawn event or move to a spawn
            // point as on a real server.
            entity.setHealth(20);
        } else {
            entity.remove();
        }
    }

    private void fill(String[] w) {
        World world = server.getWorld(w.length > 8 ? w[8] : "world");
        if (world == null) throw new IllegalArgumentException("no world " + w[8]);
        int[] c = Arrays.stream(w, 1, 7).mapToInt(Integer::parseInt).toArray();
        Material material = Material.valueOf(w[7].toUpperCase(Locale.ROOT));
        int count = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, count++) {
                    world.getBlockAt(x, y, z).setType(material);
                }
            }
        }
        server.print("filled " + count + " blocks with " + material);
    }

    private static String describe(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        List<String> parts = new ArrayList<>(List.of(stack.getType() + " x" + stack.getAmount()));
        if (meta != null && meta.getDisplayName() != null) parts.add("\"" + strip(meta.getDisplayName()) + "\"");
        if (meta != null && meta.getLore() != null) parts.add(strip(String.join(" | ", meta.getLore())));
        return String.join(", ", parts);
    }

    private static String describe(Entity entity) {
        Location at = entity.getLocation();
        List<String> riders = entity.getPassengers().stream().map(Entity::getName).toList();
        return String.format(Locale.ROOT, "%s %s \"%s\" %s %.1f %.1f %.1f yaw %.1f%s", entity.getUniqueId().toString().substring(0, 8),
            entity.getType(), strip(entity.getName()), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(),
            riders.isEmpty() ? "" : " passengers " + String.join(",", riders));
    }

    private static String strip(String text) {
        return org.bukkit.ChatColor.stripColor(text);
    }
}
