/*
 * Searches for a random standing spot in a ring around the world's origin. Each attempt picks a
 * random point and skips it if it lies outside the world border. Otherwise it loads or generates
 * the chunk asynchronously, then on the main thread scans that column from the top for safe solid
 * ground with two passable blocks above it. A hit completes the future; a miss or a chunk error
 * starts the next attempt. After the maximum number of attempts, the future completes with null.
 */
package com.priterel.rtp;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

public final class SafeLocationFinder {

    /**
     * Solid blocks that still harm or trap a player standing on them; isSafeGround adds name-based
     * checks on top of this set.
     */
    private static final Set<Material> DANGEROUS_GROUND = EnumSet.of(
            Material.LAVA,
            Material.WATER,
            Material.FIRE,
            Material.SOUL_FIRE,
            Material.CACTUS,
            Material.MAGMA_BLOCK,
            Material.POWDER_SNOW,
            Material.SWEET_BERRY_BUSH,
            Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE
    );

    private final RTPPlugin plugin;

    public SafeLocationFinder(RTPPlugin plugin) {
        this.plugin = plugin;
    }

    public CompletableFuture<Location> findSafeLocation(World world) {
        CompletableFuture<Location> result = new CompletableFuture<>();
        // Forces at least one attempt, even when the configured value is 0 or negative.
        int maxAttempts = Math.max(1, plugin.getConfig().getInt("settings.maximum-attempts", 50));
        tryAttempt(world, 0, maxAttempts, result);
        return result;
    }

    private void tryAttempt(World world, int attempt, int maxAttempts, CompletableFuture<Location> result) {
        // Stops the chain once the future has already been completed.
        if (result.isDone()) {
            return;
        }

        if (attempt >= maxAttempts) {
            result.complete(null);
            return;
        }

        int minRadius = Math.max(0, plugin.getConfig().getInt("settings.minimum-radius", 500));
        // Both radii are reread on every attempt, and the maximum is forced above the minimum. For
        // example, min 500 with max 100 becomes 501.
        int maxRadius = Math.max(minRadius + 1, plugin.getConfig().getInt("settings.maximum-radius", 10000));

        Location candidate = randomLocation(world, minRadius, maxRadius);
        if (!insideWorldBorder(world.getWorldBorder(), candidate)) {
            tryAttempt(world, attempt + 1, maxAttempts, result);
            return;
        }

        // An arithmetic shift by 4 floors block coordinates to chunk coordinates, so block -1
        // lands in chunk -1 and block 17 in chunk 1.
        int chunkX = candidate.getBlockX() >> 4;
        int chunkZ = candidate.getBlockZ() >> 4;

        // true asks for the chunk to be generated if it does not exist yet. A load failure counts
        // as a used attempt and retries on the main thread.
        world.getChunkAtAsync(chunkX, chunkZ, true).whenComplete((chunk, throwable) -> {
            if (throwable != null) {
                Bukkit.getScheduler().runTask(plugin, () -> tryAttempt(world, attempt + 1, maxAttempts, result));
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                Location safe = findSafeY(world, candidate.getBlockX(), candidate.getBlockZ());
                // The border is checked again against the final centred location.
                if (safe != null && insideWorldBorder(world.getWorldBorder(), safe)) {
                    result.complete(safe);
                } else {
                    tryAttempt(world, attempt + 1, maxAttempts, result);
                }
            });
        });
    }

    /**
     * The ring is centred on 0,0, not on the player. Y is set to the world's minimum height and is
     * chosen later by findSafeY.
     */
    private Location randomLocation(World world, int minRadius, int maxRadius) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble(0.0D, Math.PI * 2.0D);
        // Sampling the squared radius spreads points evenly over the ring's area.
        double distance = Math.sqrt(random.nextDouble((double) minRadius * minRadius, (double) maxRadius * maxRadius));
        // floor plus the 0.5 offset below puts the point at the centre of a block column.
        int x = (int) Math.floor(Math.cos(angle) * distance);
        int z = (int) Math.floor(Math.sin(angle) * distance);
        return new Location(world, x + 0.5D, world.getMinHeight(), z + 0.5D);
    }

    private Location findSafeY(World world, int x, int z) {
        int minY = world.getMinHeight() + 1;
        // Stopping 3 below the max height keeps the head block at y + 2 inside the world's height
        // range.
        int maxY = world.getMaxHeight() - 3;

        if (world.getEnvironment() == World.Environment.NETHER) {
            // In the nether the scan starts no higher than 120, so ground above that height is
            // never chosen.
            maxY = Math.min(maxY, 120);
        }

        // Scans from the top down, so the highest suitable spot in the column wins.
        for (int y = maxY; y >= minY; y--) {
            Block ground = world.getBlockAt(x, y, z);
            if (!isSafeGround(ground)) {
                continue;
            }

            Block feet = world.getBlockAt(x, y + 1, z);
            Block head = world.getBlockAt(x, y + 2, z);
            if (isSafeAir(feet) && isSafeAir(head)) {
                // The player stands on top of the ground block, centred in it, facing a random yaw
                // and looking level.
                Location location = new Location(world, x + 0.5D, y + 1.0D, z + 0.5D);
                location.setYaw(ThreadLocalRandom.current().nextFloat(0.0F, 360.0F));
                location.setPitch(0.0F);
                return location;
            }
        }

        return null;
    }

    private boolean isSafeGround(Block block) {
        Material type = block.getType();
        if (type.isAir() || !type.isSolid() || DANGEROUS_GROUND.contains(type)) {
            return false;
        }

        // The name checks also catch variants not in the set, such as every *_LEAVES type.
        String name = type.name();
        return !name.endsWith("_LEAVES")
                && !name.contains("CACTUS")
                && !name.contains("CAMPFIRE")
                && !name.contains("MAGMA");
    }

    private boolean isSafeAir(Block block) {
        Material type = block.getType();
        // Passable blocks such as grass count as air, but liquids, fire, powder snow and berry
        // bushes do not.
        return block.isPassable()
                && !block.isLiquid()
                && type != Material.FIRE
                && type != Material.SOUL_FIRE
                && type != Material.POWDER_SNOW
                && type != Material.SWEET_BERRY_BUSH;
    }

    private boolean insideWorldBorder(WorldBorder border, Location location) {
        return border.isInside(location);
    }
}
