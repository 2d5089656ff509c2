// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    private final Entity entity;
    private final double damage;

    public EntityDamageEvent(Entity entity, double damage) {
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public double getDamage() { return damage; }
}
