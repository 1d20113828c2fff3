// Stands in for the Paper server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * An offline-mode player: the UUID comes from the name, so a player who joins again keeps it. The
 * player is never op; permissions not set here take plugin.yml's default.
 */
public final class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions;
    private final List<String> messages = new ArrayList<>();
    private Location location;

    public Player(String name, Location location, Map<String, Boolean> permissionDefaults) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.permissions = new HashMap<>(permissionDefaults);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, false);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /**
     * Moves the player at once and always completes with true, firing no teleport event; Paper may
     * load chunks first and can complete with false.
     */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        location = target.clone();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
