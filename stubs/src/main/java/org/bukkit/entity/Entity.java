// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Entity vehicle;
    private boolean removed;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private float fallDistance;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** Makes an entity of the type, not yet in its world. */
    public static Entity create(EntityType type, Location location) {
        return switch (type) {
            case VILLAGER -> new Villager(location);
            case GHAST, HAPPY_GHAST -> new Mob(type, location);
            case ITEM -> new Entity(type, location);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
    }

    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public double getWidth() { return type.getWidth(); }
    public double getHeight() { return type.getHeight(); }
    public float getYaw() { return location.getYaw(); }
    public float getPitch() { return location.getPitch(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public String getName() { return customName != null ? customName : type.name(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    /** The host has no gravity: entities move by their velocity alone. */
    public void setGravity(boolean gravity) { }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public boolean isDead() { return removed; }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Moves the entity, its passengers riding along on top. */
    public boolean teleport(Location target) {
        World from = getWorld();
        Location next = target.clone();
        if (from != next.getWorld()) {
            org.bukkit.Bukkit.getServer().moveToWorld(this, from, next.getWorld());
        }
        location = next;
        // Riders are carried along to the seat on top, whereas Bukkit refuses to teleport an
        // entity that has passengers.
        for (Entity passenger : passengers) {
            Location seat = next.clone().add(0, getHeight(), 0);
            seat.setYaw(passenger.getYaw());
            seat.setPitch(passenger.getPitch());
            passenger.teleport(seat);
        }
        // This is always true, even for a removed entity, whereas Bukkit returns false for a
        // removed entity or one with passengers, and dismounts a riding entity first.
        return true;
    }

    public boolean addPassenger(Entity passenger) {
        if (removed || passenger == this) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        teleport(location);
        return true;
    }

    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        for (Entity passenger : getPassengers()) passenger.leaveVehicle();
        leaveVehicle();
        org.bukkit.Bukkit.getServer().removeEntity(this);
    }
}
