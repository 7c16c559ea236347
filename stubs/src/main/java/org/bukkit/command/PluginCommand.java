/*
 * Stand-in for Bukkit's plug-in command: a command from plugin.yml, handed to its plug-in's
 * onCommand and onTabComplete; when onCommand returns false the sender is shown the usage.
 */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final JavaPlugin plugin;

    public PluginCommand(String name, String usage, JavaPlugin plugin) {
        super(name, "", usage, Collections.<String>emptyList());
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!plugin.isEnabled()) return false;
        if (plugin.onCommand(sender, this, commandLabel, args)) return true;
        sender.sendMessage(getUsage().replace("<command>", commandLabel));
        return false;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = plugin.onTabComplete(sender, this, alias, args);
        return completions == null ? Collections.<String>emptyList() : completions;
    }
}
