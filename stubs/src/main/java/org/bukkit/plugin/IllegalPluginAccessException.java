/*
 * Stand-in for Bukkit's refusal of a disabled plug-in's request, such as scheduling a task.
 */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
