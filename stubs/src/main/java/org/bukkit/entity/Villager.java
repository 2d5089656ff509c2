// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends Mob {
    private Profession profession = Profession.NONE;

    public Villager(Location location) {
        super(EntityType.VILLAGER, location);
    }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession profession) { this.profession = profession; }

    public enum Profession {
        NONE, CARTOGRAPHER
    }
}
