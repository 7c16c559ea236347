/*
 * Stand-in for Bukkit's command: a name, usage and aliases, run through execute and completed
 * through tabComplete.
 */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;

    /**
     * The description is dropped.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Always empty here, whereas Bukkit's default offers matching online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return Collections.emptyList(); }

    public String getName() { return name; }

    public String getUsage() { return usageMessage; }

    public List<String> getAliases() { return aliases; }

    public void setPermission(String permission) { this.permission = permission; }
}
