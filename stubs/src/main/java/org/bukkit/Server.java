// Stands in for the Paper server API, and is the server that runs the plug-in here.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in that plugin.yml on the class path names, with its data folder under the
 * given plugins folder, and enables it.
 */
public final class Server {

    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<String, Player> players = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = Map.of(
            "world", new World("world", World.Environment.NORMAL, -64, 320),
            "world_nether", new World("world_nether", World.Environment.NETHER, 0, 256));
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();
    private final JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public Server(Path pluginsFolder) throws ReflectiveOperationException {
        Bukkit.server = this;
        ClassLoader loader = Server.class.getClassLoader();
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        // Players here are never op, so only "true" and "not op" grant a permission by default.
        permissions.forEach((name, values) -> permissionDefaults.put(name, Arrays.asList("true", "not op").contains(String.valueOf(values.get("default")))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getConstructor().newInstance();
        plugin.init(this, pluginsFolder.resolve((String) description.get("name")), ((Map<String, Object>) description.get("commands")).keySet());
        pluginManager.enablePlugin(plugin);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player join(String name) {
        Player player = new Player(name, spawn(getWorld("world")), permissionDefaults);
        players.put(name, player);
        return player;
    }

    public void run(CommandSender sender, String... words) {
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /**
     * Always applies the event's destination: this move event cannot be cancelled, unlike Bukkit's
     * PlayerMoveEvent, whose cancelling keeps the player in place.
     */
    public void move(Player player, double dx, double dy, double dz) {
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, new Location(from.getWorld(), from.getX() + dx, from.getY() + dy, from.getZ() + dz));
        pluginManager.callEvent(event);
        player.teleportAsync(event.getTo());
    }

    public void changeWorld(Player player, String world) {
        player.teleportAsync(spawn(getWorld(world)));
        pluginManager.callEvent(new PlayerChangedWorldEvent(player));
    }

    /**
     * Only fires PlayerDeathEvent; the player is not killed or respawned and keeps its location,
     * unlike a real death.
     */
    public void die(Player player) {
        pluginManager.callEvent(new PlayerDeathEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    public void stop() {
        pluginManager.disablePlugin(plugin);
    }

    /** The lowest free block above the ground at 0, 0. */
    private static Location spawn(World world) {
        int y = world.getMinHeight();
        while (!world.getBlockAt(0, y, 0).getType().isAir()) {
            y++;
        }
        return new Location(world, 0.5, y, 0.5);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"));
        CommandSender console = System.out::println;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split(" +");
            Player player = server.players.get(words.length > 1 ? words[1] : "");
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1]);
                    case "perm" -> player.setPermission(words[2], Boolean.parseBoolean(words[3]));
                    case "run" -> server.run(words[1].equals("console") ? console : player, Arrays.copyOfRange(words, 2, words.length));
                    case "move" -> server.move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    case "world" -> server.changeWorld(player, words[2]);
                    case "die" -> server.die(player);
                    case "quit" -> server.quit(player);
                    case "border" -> server.getWorld(words[1]).getWorldBorder().setSize(Double.parseDouble(words[2]));
                    case "where" -> {
                        Location at = player.getLocation();
                        Block ground = at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
                        System.out.println(at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + " on " + ground.getType());
                    }
                    case "tick" -> server.scheduler.tick(Integer.parseInt(words[1]));
                    default -> System.out.println("Unknown console command: " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        server.stop();
    }
}
