/*
 * Tracks each player's random teleport from request to arrival. start checks the active and
 * cooldown maps and stores an ActiveTeleport, then begins the search at once or after a
 * once-per-second countdown. beginSearch asks SafeLocationFinder for a target, and each
 * asynchronous result is rescheduled as a main-thread task before the maps or the player are
 * touched. Quitting, dying, changing world or moving too far removes the map entry. Every later
 * callback compares the stored entry with its own ActiveTeleport, so callbacks for a cancelled
 * request do nothing.
 */
package com.priterel.rtp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class RTPManager implements Listener {

    private final RTPPlugin plugin;
    private final SafeLocationFinder locationFinder;
    /**
     * Keyed by player UUID. An entry lives from start until the teleport succeeds, fails or is
     * cancelled, and while it exists a second request is refused.
     */
    private final Map<UUID, ActiveTeleport> active = new HashMap<>();
    /**
     * Stores the epoch-millisecond time at which each player's cooldown ends; entries are
     * overwritten but not removed here.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public RTPManager(RTPPlugin plugin) {
        this.plugin = plugin;
        this.locationFinder = new SafeLocationFinder(plugin);
    }

    public void start(Player player) {
        UUID uuid = player.getUniqueId();
        if (active.containsKey(uuid)) {
            send(player, "already-teleporting");
            return;
        }

        if (!player.hasPermission("rtp.bypasscooldown")) {
            long now = System.currentTimeMillis();
            long expiresAt = cooldowns.getOrDefault(uuid, 0L);
            if (expiresAt > now) {
                // Rounds the time left up to whole seconds. For example, 1200 ms left gives
                // ceil(1.2) = 2, and the max keeps the result at 1 or more.
                long secondsLeft = Math.max(1L, (long) Math.ceil((expiresAt - now) / 1000.0D));
                send(player, "cooldown", "{seconds}", Long.toString(secondsLeft));
                return;
            }
        }

        // A negative configured value is clamped to 0, which skips the countdown entirely.
        int countdown = Math.max(0, plugin.getConfig().getInt("settings.countdown-seconds", 5));
        // The cloned origin stays fixed while the player moves, and onMove measures movement
        // against it.
        Location start = player.getLocation().clone();
        ActiveTeleport teleport = new ActiveTeleport(start, countdown);
        // Stored before the timer or search begins so that cancel and the identity checks can find
        // this exact object.
        active.put(uuid, teleport);

        if (countdown <= 0) {
            beginSearch(player, teleport);
            return;
        }

        sendCountdown(player, countdown);
        // Runs after 20 ticks and then every 20 ticks. A countdown of 3 shows 3 here, 2 and 1 on
        // the next two runs, and the third run reaches 0 and starts the search.
        teleport.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ActiveTeleport current = active.get(uuid);
            if (current == null || current != teleport || !player.isOnline()) {
                teleport.cancelTask();
                return;
            }

            teleport.secondsRemaining--;
            if (teleport.secondsRemaining <= 0) {
                teleport.cancelTask();
                beginSearch(player, teleport);
            } else {
                sendCountdown(player, teleport.secondsRemaining);
            }
        }, 20L, 20L);
    }

    /**
     * Runs on the main thread, from start or from the timer. If the player is no longer in the
     * world the request began in, it cancels silently.
     */
    private void beginSearch(Player player, ActiveTeleport teleport) {
        if (!isStillActive(player, teleport)) {
            return;
        }

        World world = teleport.startLocation.getWorld();
        if (world == null || player.getWorld() != world) {
            cancel(player, false);
            return;
        }

        // Each stage is passed back to the scheduler as a new task, and isStillActive is checked
        // again because the player may have quit or been cancelled while the search ran.
        locationFinder.findSafeLocation(world).whenComplete((target, error) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!isStillActive(player, teleport)) {
                    return;
                }

                if (error != null) {
                    plugin.getLogger().warning("RTP search failed for " + player.getName() + ": " + error.getMessage());
                    active.remove(player.getUniqueId());
                    send(player, "failed");
                    return;
                }

                // A null target means every attempt failed; a world change during the search is
                // also reported as a failure.
                if (target == null || player.getWorld() != world) {
                    active.remove(player.getUniqueId());
                    send(player, "failed");
                    return;
                }

                player.teleportAsync(target).whenComplete((success, teleportError) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The entry is removed before the outcome is checked, so the player can
                        // request again whether or not the teleport worked.
                        active.remove(player.getUniqueId());
                        if (!player.isOnline()) {
                            return;
                        }

                        if (teleportError == null && Boolean.TRUE.equals(success)) {
                            // A cooldown is recorded only after a successful teleport. For
                            // example, 30 seconds sets the expiry to now + 30000 ms; bypass
                            // holders and a value of 0 record nothing.
                            int cooldownSeconds = Math.max(0, plugin.getConfig().getInt("settings.cooldown-seconds", 30));
                            if (!player.hasPermission("rtp.bypasscooldown") && cooldownSeconds > 0) {
                                cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + cooldownSeconds * 1000L);
                            }
                            send(player, "success");
                        } else {
                            send(player, "failed");
                        }
                    });
                });
            });
        });
    }

    private boolean isStillActive(Player player, ActiveTeleport teleport) {
        // Compares by identity, so once a request is cancelled and replaced, callbacks from the
        // old request stop here.
        return player.isOnline() && active.get(player.getUniqueId()) == teleport;
    }

    private void sendCountdown(Player player, int seconds) {
        // A value of 1 gives "second"; any other value gives "seconds".
        String secondWord = seconds == 1 ? "second" : "seconds";
        send(player, "countdown", "{seconds}", Integer.toString(seconds), "{second_word}", secondWord);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("settings.cancel-on-move", true)) {
            return;
        }

        ActiveTeleport teleport = active.get(event.getPlayer().getUniqueId());
        // Once secondsRemaining reaches 0, including a request with no countdown, movement no
        // longer cancels, so the player may move during the search.
        if (teleport == null || teleport.secondsRemaining <= 0 || event.getTo() == null) {
            return;
        }

        Location from = teleport.startLocation;
        Location to = event.getTo();
        // A move into another world cancels without the moved message.
        if (from.getWorld() != to.getWorld()) {
            cancel(event.getPlayer(), false);
            return;
        }

        // Compares the squared horizontal distance, with no square root. With a tolerance of 0.30
        // the limit is 0.09, so a shift of 0.2 in X and 0.25 in Z (0.04 + 0.0625 = 0.1025)
        // cancels. Height is checked separately as an absolute difference.
        double tolerance = Math.max(0.0D, plugin.getConfig().getDouble("settings.movement-tolerance", 0.30D));
        double horizontalDistanceSquared = horizontalDistanceSquared(from, to);
        if (horizontalDistanceSquared > tolerance * tolerance || Math.abs(from.getY() - to.getY()) > tolerance) {
            cancel(event.getPlayer(), true);
        }
    }

    private double horizontalDistanceSquared(Location first, Location second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Quitting, dying and changing world all cancel silently, without the moved message.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cancel(event.getPlayer(), false);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        cancel(event.getEntity(), false);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        cancel(event.getPlayer(), false);
    }

    private void cancel(Player player, boolean movedMessage) {
        // Removing the entry is what makes pending timer and search callbacks give up. The task is
        // then cancelled, and only movement cancellations send a message.
        ActiveTeleport teleport = active.remove(player.getUniqueId());
        if (teleport == null) {
            return;
        }

        teleport.cancelTask();
        if (movedMessage && player.isOnline()) {
            send(player, "moved");
        }
    }

    public void cancelAll(boolean sendMessage) {
        // Iterates over a copy of the keys because cancel removes entries from the map during the
        // loop. Players who are no longer online have their entries removed directly.
        for (UUID uuid : active.keySet().toArray(new UUID[0])) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                cancel(player, false);
                if (sendMessage) {
                    send(player, "cancelled");
                }
            } else {
                ActiveTeleport teleport = active.remove(uuid);
                if (teleport != null) {
                    teleport.cancelTask();
                }
            }
        }
    }

    public void send(Player player, String key, String... replacements) {
        // A missing message key gives an empty string, so only the prefix is sent.
        String prefix = plugin.getConfig().getString("messages.prefix", "&c&lRTP &8» ");
        String message = plugin.getConfig().getString("messages." + key, "");
        // Replacements are read as placeholder/value pairs, and an unpaired trailing element is
        // ignored. Colour codes are translated after substitution.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + message));
    }

    /**
     * Holds one request's state. The timer decrements secondsRemaining, and task stays null when
     * there is no countdown.
     */
    private static final class ActiveTeleport {
        private final Location startLocation;
        private int secondsRemaining;
        private BukkitTask task;

        private ActiveTeleport(Location startLocation, int secondsRemaining) {
            this.startLocation = startLocation;
            this.secondsRemaining = secondsRemaining;
        }

        /**
         * Does nothing if no task was started or the task is already cancelled, so several cancel
         * paths can call it.
         */
        private void cancelTask() {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
    }
}
