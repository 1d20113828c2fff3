/*
 * Plugin entry point. On enable it writes the default config if absent, builds the manager and
 * command executor, binds the executor to rtp and registers the manager as a listener. If rtp is
 * not declared, it disables itself before registering anything. On disable, every pending teleport
 * is cancelled without messages.
 */
package com.priterel.rtp;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class RTPPlugin extends JavaPlugin {

    private RTPManager rtpManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        rtpManager = new RTPManager(this);
        RTPCommand commandExecutor = new RTPCommand(this, rtpManager);

        PluginCommand rtpCommand = getCommand("rtp");
        if (rtpCommand == null) {
            getLogger().severe("Command /rtp was not found in plugin.yml. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        rtpCommand.setExecutor(commandExecutor);
        getServer().getPluginManager().registerEvents(rtpManager, this);
        getLogger().info("RTP v1.0.1 enabled.");
    }

    @Override
    public void onDisable() {
        // Guards against a disable that happens before the manager was assigned.
        if (rtpManager != null) {
            rtpManager.cancelAll(false);
        }
    }
}
