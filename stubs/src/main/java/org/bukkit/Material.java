// Stands in for the Paper server API.
package org.bukkit;

public enum Material {
    AIR(false),
    BEDROCK(true),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    NETHERRACK(true),
    OAK_LEAVES(true),
    CACTUS(true),
    MAGMA_BLOCK(true),
    CAMPFIRE(true),
    SOUL_CAMPFIRE(true),
    WATER(false),
    LAVA(false),
    FIRE(false),
    SOUL_FIRE(false),
    POWDER_SNOW(false),
    SWEET_BERRY_BUSH(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    /**
     * Only AIR counts here; Bukkit also counts CAVE_AIR and VOID_AIR.
     */
    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }
}
