// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), VILLAGER(0.6, 1.95), GHAST(4, 4), HAPPY_GHAST(4, 4), ITEM(0.25, 0.25);

    private final double width;
    private final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
}
