/*
 * Stand-in for Bukkit's listener: a class whose @EventHandler methods take events.
 */
package org.bukkit.event;

public interface Listener { }
