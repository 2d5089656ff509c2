// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final Set<String> granted = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView view = new InventoryView(inventory, inventory);
    private boolean online = true;

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }

    public Location getEyeLocation() {
        // Eye height is fixed at 1.62; the real server uses the current pose, lower when sneaking
        // or swimming.
        return getLocation().add(0, 1.62, 0);
    }

    public void grant(String node) {
        granted.add(node);
    }

    /** Granted nodes, then plugin.yml's default for the node; undeclared nodes are for ops only. */
    @Override
    public boolean hasPermission(String node) {
        if (granted.contains(node)) return true;
        String byDefault = Bukkit.getServer().getPermissionDefault(node);
        if (byDefault == null) return op;
        return switch (byDefault.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        // Prints to the server output without colour codes; Bukkit sends the message to the
        // player's client.
        Bukkit.getServer().print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory);
        return view;
    }

    public void closeInventory() {
        view = new InventoryView(inventory, inventory);
    }

    /** The stand-in has no game client to resend the inventory to. */
    public void updateInventory() {
    }
}
