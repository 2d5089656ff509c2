// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.block.data;

/** A block's state; the plugin only hands it on to spawnParticle, so it holds nothing here. */
public class BlockData {
}
