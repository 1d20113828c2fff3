// Stands in for the Paper server API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Player getPlayer(UUID uuid) {
        return server.players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }
}
