/*
 * Stand-in for Bukkit's plug-in, as the scheduler and commands see it.
 */
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
}
