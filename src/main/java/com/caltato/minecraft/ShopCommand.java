/*
 * Registers the player-facing shop command under the configured label and aliases, gated by
 * caltato.buy and owned by CaltaToPlugin, and opens ShopMenu for players.
 */
package com.caltato.minecraft;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class ShopCommand extends Command implements PluginIdentifiableCommand {
    private final CaltaToPlugin plugin;
    private final ShopMenu shop;

    ShopCommand(CaltaToPlugin plugin, ShopMenu shop, String label, List<String> aliases) {
        super(label, "Browse this server's store", "/" + label, aliases);
        this.plugin = plugin;
        this.shop = shop;
        setPermission("caltato.buy");
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Does nothing once the plugin is disabled, so a registration left in the command map
        // cannot open the shop.
        if (!plugin.isEnabled()) return false;
        if (sender instanceof Player) shop.open((Player) sender);
        else sender.sendMessage("This command opens the player shop. Use caltato status for the connection.");
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // The shop command takes no arguments, so nothing is offered.
        return Collections.emptyList();
    }
}
