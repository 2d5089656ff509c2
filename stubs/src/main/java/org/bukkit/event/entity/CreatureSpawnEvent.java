// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public EntityType getEntityType() { return entity.getType(); }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }

    public enum SpawnReason {
        /**
         * Only three of Bukkit's many spawn reasons are defined.
         */
        NATURAL, DEFAULT, CUSTOM
    }
}
