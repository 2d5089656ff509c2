// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector vector) {
        return add(vector.getX(), vector.getY(), vector.getZ());
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    public double distanceSquared(Location other) {
        // If either world is null, this stub still measures, unlike Bukkit, which throws for a
        // null world.
        if (world != null && other.world != null && world != other.world) {
            throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + other.world.getName());
        }
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    /** Points yaw and pitch along the vector: yaw 0 faces +z, yaw 90 faces -x, pitch 90 looks down. */
    public Location setDirection(Vector vector) {
        double horizontal = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
        if (horizontal == 0) {
            pitch = vector.getY() > 0 ? -90f : 90f;
            return this;
        }
        yaw = (float) Math.toDegrees((Math.atan2(-vector.getX(), vector.getZ()) + 2 * Math.PI) % (2 * Math.PI));
        pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / horizontal));
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // Gives the world name and x, y, z at one decimal, unlike Bukkit's
        // Location{world=...,x=...} form; the tests compare against this string.
        return String.format("%s %.1f %.1f %.1f", world == null ? "-" : world.getName(), x, y, z);
    }
}
