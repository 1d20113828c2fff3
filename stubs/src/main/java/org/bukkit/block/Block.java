// Stands in for the Paper server API.
package org.bukkit.block;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public final class Block {

    private final Map<List<Integer>, Material> changes;
    private final List<Integer> position;
    private final Material terrain;

    public Block(Map<List<Integer>, Material> changes, List<Integer> position, Material terrain) {
        this.changes = changes;
        this.position = position;
        this.terrain = terrain;
    }

    public Material getType() {
        return changes.getOrDefault(position, terrain);
    }

    /**
     * Only records the type; Bukkit's setType also applies physics by default.
     */
    public void setType(Material type) {
        changes.put(position, type);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }
}
