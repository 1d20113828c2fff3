/*
 * Handles the rtp command. Senders that are not players get a plain refusal, and players without
 * rtp.use get the configured no-permission message. Anyone else is handed to the manager, which
 * runs the countdown and the search. Every branch returns true, so the server never prints the
 * command's usage text.
 */
package com.priterel.rtp;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class RTPCommand implements CommandExecutor {

    private final RTPPlugin plugin;
    private final RTPManager manager;

    public RTPCommand(RTPPlugin plugin, RTPManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (!player.hasPermission("rtp.use")) {
            manager.send(player, "no-permission");
            return true;
        }

        manager.start(player);
        return true;
    }
}
