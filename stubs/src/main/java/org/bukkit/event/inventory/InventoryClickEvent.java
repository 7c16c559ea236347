/*
 * Stand-in for Bukkit's inventory click: who clicked which raw slot of the view, and how.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final Player whoClicked;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, Player whoClicked, int rawSlot, ClickType click) {
        super(view);
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Player getWhoClicked() { return whoClicked; }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }
}
