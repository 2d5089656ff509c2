// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit;

/** Only the materials that the plugin, config.yml and the tests name. */
public enum Material {
    AIR(true, false), STONE(true, true), GRASS_BLOCK(true, true),
    BEDROCK(true, true), BARRIER(true, true), LIGHT(true, false),
    END_PORTAL(true, false), END_PORTAL_FRAME(true, true), END_GATEWAY(true, false), NETHER_PORTAL(true, false),
    REINFORCED_DEEPSLATE(true, true), COMMAND_BLOCK(true, true), CHAIN_COMMAND_BLOCK(true, true),
    REPEATING_COMMAND_BLOCK(true, true), STRUCTURE_BLOCK(true, true), JIGSAW(true, true),
    GRAY_STAINED_GLASS_PANE(true, true), BLACK_STAINED_GLASS_PANE(true, true),
    DIAMOND(false, false), EMERALD(false, false), GOLD_INGOT(false, false), ENDER_PEARL(false, false),
    MAP(false, false), COMPASS(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
}
