// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
