// Stands in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private Path dataFolder;
    private FileConfiguration config;

    /**
     * Called by the server before onEnable, with the commands that plugin.yml declares.
     */
    public final void init(Server server, Path dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.dataFolder = dataFolder;
        commandNames.forEach(name -> commands.put(name, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass().getSimpleName());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Reads only the file on disk: unlike Bukkit, the bundled config.yml is not added as
            // defaults, so a missing or unreadable file leaves every getter on the caller's
            // fallback.
            try (Reader reader = Files.newBufferedReader(dataFolder.resolve("config.yml"))) {
                config = new FileConfiguration(new Yaml().load(reader));
            } catch (IOException e) {
                config = new FileConfiguration(null);
            }
        }
        return config;
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            if (!Files.exists(file)) {
                Files.createDirectories(dataFolder);
                Files.copy(bundled, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
