/*
 * The refusals that guard the network and the console: ApiClient's checks of the base URL and the
 * server key, and CommandSafety's checks of a leased command before dispatch.
 */
package com.caltato.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChecksTest {
    /**
     * Gives the message of the constructor's refusal, or the empty string when it accepts the base
     * URL and key; the 1000 ms timeout plays no part in these checks.
     */
    private static String refusal(String baseUrl, String token, boolean allowInsecureLocalhost) {
        try {
            new ApiClient(baseUrl, token, 1000, allowInsecureLocalhost);
            return "";
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    @Test
    void apiClientRefusesPlainHttpOffLoopbackAndBadKeys() {
        // The allow flag does not help here, because shop.example is not a loopback host.
        assertTrue(refusal("http://shop.example", StandIns.TOKEN, true).startsWith("base-url in config.yml must be an https address"));
        // A loopback host with plain http is still refused when the allow flag is false.
        assertTrue(refusal("http://127.0.0.1:8080", StandIns.TOKEN, false).startsWith("base-url in config.yml must be an https address"));
        // The empty key is caught before the format check, so it gets the message about linking a
        // key.
        assertTrue(refusal("https://shop.example", "", false).startsWith("No server key is linked yet."));
        // Dropping one character leaves 63, which fails the 64-character pattern.
        assertTrue(refusal("https://shop.example", StandIns.TOKEN.substring(1), false).startsWith("The server-token in config.yml is not a server key."));
        // URI reports the IPv6 host as "[::1]", so it matches the loopback check and the address
        // is accepted.
        assertEquals("", refusal("http://[::1]:8080/api/", StandIns.TOKEN, true));
        // The origin keeps the brackets and the port and drops the /api/ path.
        assertEquals("http://[::1]:8080", new ApiClient("http://[::1]:8080/api/", StandIns.TOKEN, 1000, true).origin());
    }

    @Test
    void commandSafetyRefusesOperatorStopReloadOwnCommandsAndBadInput() {
        assertTrue(CommandSafety.isSafe("say Steve thanks", "Steve_2"));
        // "/DEOP" is lower-cased and loses its slash, and "minecraft:stop" and "bukkit:reload"
        // lose their namespace before the lookup; " " is blank, and the line break counts as a
        // control character.
        for (String command : new String[] { "op Steve", "/DEOP Steve", "minecraft:stop", "restart", "bukkit:reload", "rl", "caltato reload", " ", "say hi\nop Steve" }) {
            assertFalse(CommandSafety.isSafe(command, "Steve"), command);
        }
        // "ab" is one character too short, and "ThisNameIsTooLong" is 17 characters. With
        // "Steve\n", matches needs the whole name to fit the pattern, so the line break fails it.
        for (String player : new String[] { "a b", "ab", "ThisNameIsTooLong", "Steve\n" }) {
            assertFalse(CommandSafety.isSafe("say hi", player), player);
        }
    }
}
