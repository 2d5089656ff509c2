// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;

/** A flat world: GRASS_BLOCK at y=63 over STONE, air above, with the blocks set since. */
public class World {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Material> changed = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getType(int x, int y, int z) {
        Material material = changed.get(key(x, y, z));
        if (material != null) return material;
        return y == 63 ? Material.GRASS_BLOCK : y < 63 && y >= MIN_Y ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material material) {
        changed.put(key(x, y, z), material);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) {
            if (!getType(x, y, z).isAir()) return y;
        }
        return MIN_Y;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> beforeAdding) {
        // Only Villager can be spawned here, whereas Bukkit's spawn accepts any spawnable entity
        // class.
        if (type != Villager.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(Entity.create(EntityType.VILLAGER, location));
        beforeAdding.accept(entity);
        Bukkit.getServer().addEntity(entity, SpawnReason.CUSTOM);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = Entity.create(type, location);
        Bukkit.getServer().addEntity(entity, SpawnReason.CUSTOM);
        return entity;
    }

    /** Particles are only seen by game clients, so nothing happens here. */
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
    }

    /**
     * Sends nothing, whereas Bukkit sends the particles with their data to nearby players.
     */
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data) {
    }

    /** Sounds are only heard by game clients, so nothing happens here. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public Entity dropItemNaturally(Location location, ItemStack item) {
        // The drop is a plain entity at the exact spot, named after the amount and type, whereas
        // Bukkit makes an Item entity that holds the stack, with a small random offset.
        Entity drop = Entity.create(EntityType.ITEM, location);
        drop.setCustomName(item.getAmount() + "x " + item.getType());
        Bukkit.getServer().addEntity(drop, SpawnReason.CUSTOM);
        return drop;
    }
}
