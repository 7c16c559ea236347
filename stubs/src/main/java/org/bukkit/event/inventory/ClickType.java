/*
 * Stand-in for Bukkit's kinds of inventory click: those the console of the server stand-in makes.
 */
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT }
