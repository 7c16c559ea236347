/*
 * Stand-in for Bukkit's command map: the labels the server stand-in dispatches by.
 */
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<String, Command>();

    /**
     * Registers the command as prefix:name and, where they are free, under its name and aliases;
     * false when its name was taken already.
     */
    public boolean register(String fallbackPrefix, Command command) {
        known.put(fallbackPrefix + ":" + command.getName(), command);
        boolean free = known.putIfAbsent(command.getName(), command) == null;
        for (String alias : command.getAliases()) known.putIfAbsent(alias, command);
        return free;
    }

    public Command getCommand(String label) { return known.get(label); }
}
