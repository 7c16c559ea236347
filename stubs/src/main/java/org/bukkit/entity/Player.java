/*
 * Stand-in for Bukkit's player: a named player who is sent messages and chat links, holds the
 * permissions whose plugin.yml default is true (players here are not op) and opens chest
 * inventories; the server stand-in prints all of it.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    /** The chest inventory the player has open, or null; read and written on the main thread. */
    private Inventory open;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return id; }

    public boolean isOnline() { return server.getPlayerExact(name) == this; }

    @Override
    public boolean hasPermission(String permission) { return server.hasDefaultPermission(permission); }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    public Spigot spigot() { return new Spigot(); }

    /** Prints the title and each filled slot with its material, name and lore. */
    public void openInventory(Inventory inventory) {
        open = inventory;
        server.print(name, "Opened \"" + inventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            List<String> lore = item.getItemMeta().getLore();
            server.print(name, "  slot " + slot + " " + item.getType() + ": " + item.getItemMeta().getDisplayName() + (lore == null ? "" : " | " + String.join(" | ", lore)));
        }
    }

    public void closeInventory() {
        if (open != null) server.print(name, "Closed \"" + open.getTitle() + "\"");
        open = null;
    }

    /** With no chest open, the view's top is the player's own small crafting grid. */
    public InventoryView getOpenInventory() { return new InventoryView(open != null ? open : new Inventory(null, 5, "Crafting")); }

    /** Takes chat components; a link prints its text and its address. */
    public class Spigot {
        public void sendMessage(BaseComponent component) {
            ClickEvent click = component.getClickEvent();
            server.print(name, component.toPlainText() + (click == null ? "" : " -> " + click.getValue()));
        }
    }
}
