// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private double health = 20;
    private boolean collidable = true;
    private boolean canPickupItems = true;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public double getHealth() { return health; }
    /**
     * Clamps below 0 and checks no maximum; Bukkit throws IllegalArgumentException for health
     * outside 0 to the maximum.
     */
    public void setHealth(double health) { this.health = Math.max(0, health); }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public boolean getCanPickupItems() { return canPickupItems; }
    public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    /** The host runs no mob AI. */
    public void setAI(boolean ai) { }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }
}
