/*
 * Stand-in for Bukkit's inventory interaction: it happens in a view, and a listener may cancel it.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent {
    private final InventoryView view;
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
