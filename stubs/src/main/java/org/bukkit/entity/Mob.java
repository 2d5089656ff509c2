// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private boolean aware = true;
    private LivingEntity target;

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    public boolean isAware() { return aware; }
    public void setAware(boolean aware) { this.aware = aware; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    /** The host runs no mob AI. */
    public void setAggressive(boolean aggressive) { }
}
