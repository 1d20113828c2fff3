// Stands in for the Paper server API.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

/**
 * Flat terrain that depends on y alone; blocks set through Block.setType are kept. Every chunk
 * counts as loaded.
 */
public final class World {

    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<List<Integer>, Material> changes = new HashMap<>();

    public World(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(changes, List.of(x, y, z), terrain(y));
    }

    /**
     * Completes at once with an empty Chunk whatever the coordinates or generate flag are; Paper
     * loads or generates the chunk first.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(new Chunk());
    }

    private Material terrain(int y) {
        if (y == minHeight) {
            return Material.BEDROCK;
        }
        if (environment == Environment.NETHER) {
            return y >= 123 && y <= 127 ? Material.BEDROCK : y <= 40 ? Material.NETHERRACK : Material.AIR;
        }
        return y <= 59 ? Material.STONE : y <= 62 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public enum Environment {
        NORMAL,
        NETHER
    }
}
