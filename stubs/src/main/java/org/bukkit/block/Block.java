// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    /**
     * Passable here just means not solid, whereas Bukkit checks whether the block has any
     * colliding shape.
     */
    public boolean isPassable() { return !getType().isSolid(); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockData getBlockData() { return new BlockData(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
