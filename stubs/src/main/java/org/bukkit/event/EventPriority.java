/*
 * Stand-in for Bukkit's listener priorities; with one plug-in loaded the order is not kept.
 */
package org.bukkit.event;

public enum EventPriority { NORMAL, HIGHEST }
