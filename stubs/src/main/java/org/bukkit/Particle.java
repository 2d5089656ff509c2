// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

public enum Particle {
    SOUL_FIRE_FLAME, CLOUD, EXPLOSION, BLOCK
}
