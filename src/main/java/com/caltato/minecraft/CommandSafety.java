/*
 * Decides whether a leased command may be dispatched at all. The player must be a Minecraft name.
 * The command must not be blank or hold control characters, since a line break would smuggle in a
 * second command. Its first word, lower-cased and without a leading slash or namespace: prefix,
 * must not hand out operator rights, stop or reload the server, or reach this plug-in's own
 * caltato command, which relinks server keys from the console.
 */
package com.caltato.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Check of a leased command before it is dispatched. */
final class CommandSafety {
    private static final List<String> REFUSED = Arrays.asList("op", "deop", "stop", "restart", "reload", "rl", "caltato");

    private CommandSafety() { }

    /** minecraft:op Steve, /stop and caltato reload are refused, as is any command for the player "a b". */
    static boolean isSafe(String command, String player) {
        if (!player.matches("[A-Za-z0-9_]{3,16}")) return false;
        if (command.trim().isEmpty() || command.matches("(?s).*\\p{Cc}.*")) return false;
        String first = command.trim().split(" ")[0].toLowerCase(Locale.ROOT).replaceFirst("^/", "");
        return !REFUSED.contains(first.substring(first.lastIndexOf(':') + 1));
    }
}
