/*
 * Stand-in for Bukkit's static entry point, for building and trying CaltaTo without a Minecraft
 * server: each call goes to the one Server stand-in that is running.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /**
     * Each new Server replaces the running one here; Bukkit's own setServer throws if a server is
     * already set.
     */
    static void setServer(Server running) { server = running; }

    /**
     * A fixed value here; Bukkit reports the running server's version.
     */
    public static String getBukkitVersion() { return "stand-in"; }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Player getPlayer(UUID id) {
        for (Player player : server.getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
}
