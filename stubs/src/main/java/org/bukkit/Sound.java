// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

public enum Sound {
    ENTITY_HAPPY_GHAST_HURT, ENTITY_HAPPY_GHAST_RIDING, ENTITY_ALLAY_AMBIENT_WITH_ITEM, ENTITY_VILLAGER_NO,
    ENTITY_GENERIC_EXPLODE, BLOCK_STONE_BREAK
}
