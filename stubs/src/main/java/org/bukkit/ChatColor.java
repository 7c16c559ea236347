/*
 * Stand-in for Bukkit's chat colours: the colours CaltaTo uses, each written as a section sign and
 * its code, the section sign itself, and the two helpers it calls.
 */
package org.bukkit;

public enum ChatColor {
    GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    /** The section sign that starts every colour code. */
    public static final char COLOR_CHAR = '\u00a7';

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String stripColor(String input) { return input == null ? null : input.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""); }

    /** Turns the alternate character followed by a colour code, such as &8, into a real colour code. */
    public static String translateAlternateColorCodes(char alternate, String text) {
        return text.replaceAll("(?i)" + java.util.regex.Pattern.quote(String.valueOf(alternate)) + "([0-9a-fk-orx])", "\u00a7$1");
    }
}
