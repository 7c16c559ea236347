/*
 * The rules and error paths that delivery and linking rest on, through both stand-ins: refusals
 * of connect, a rejected key, an oversized batch, an expired lease, and the journal's recovery of
 * an interrupted dispatch and its refusal of a damaged file.
 */
package com.caltato.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeliveryRulesTest {
    /**
     * Dispatching this command prints "[Server] Steve thanks", so tests check for the absence of
     * "[Server]" to prove that nothing was run.
     */
    private static final String SAY = "{id:'order-1',command:'say Steve thanks',player:'Steve'}";
    /**
     * Has the shape of a server key, so ApiClient accepts it, but the store only knows TOKEN.
     */
    private static final String WRONG_KEY = "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ";
    private StandIns run;

    /**
     * Every test must assign run, since close is called on it here.
     */
    @AfterEach
    void stop() throws Exception {
        run.close();
    }

    @Test
    void connectRefusesPlayersMalformedAndRejectedKeysAndANewServerWithUnconfirmedResults() throws Exception {
        // The empty config gives only base-url and allow-insecure-localhost, so no key is linked.
        run = new StandIns("", 60, "");
        // A "failed" entry is not yet confirmed by the store, so it stays pending and blocks
        // linking a new destination.
        run.write("execution-journal.json", "[{\"id\":\"old\",\"leaseId\":\"l1\",\"state\":\"failed\",\"message\":\"m\"}]");
        run.start();
        // A player of its own with every permission, since a player joined from the console line
        // holds only default permissions.
        run.server.join(new Player(run.server, "Admin") {
            @Override public boolean hasPermission(String permission) { return true; }
        });
        assertTrue(run.type("as Admin caltato connect " + StandIns.TOKEN).contains("[Admin] Link store keys from the private server console"));
        // A malformed key is answered at once, while a well-formed key is verified with the store,
        // so the next lines wait for the answer.
        assertTrue(run.type("caltato connect abc").contains("[console] Enter the server key shown once"));
        run.type("caltato connect " + WRONG_KEY);
        run.await("[console] The key could not be verified.");
        // Even the right key is refused while the pending entry remains.
        run.type("caltato connect " + StandIns.TOKEN);
        run.await("[console] Unconfirmed delivery results must be resolved before linking a different destination.");
        assertFalse(run.read("config.yml").contains(StandIns.TOKEN));
    }

    @Test
    void rejectedKeyPausesDelivery() throws Exception {
        // The store rejects the key; ApiException's 401 shows in the status and nothing is
        // dispatched.
        run = new StandIns(SAY, 60, "server-token: " + WRONG_KEY);
        run.start();
        run.awaitStatus("API HTTP 401");
        assertFalse(run.server.printed.toString().contains("[Server]"));
    }

    @Test
    void batchLargerThanTheMaximumDispatchesNothing() throws Exception {
        // Two leased commands against a limit of one: the whole batch is refused, so no journal
        // file is written and read gives "".
        run = new StandIns(SAY + ",{id:'order-2',command:'say Alex thanks',player:'Alex'}", 60,
                "server-token: " + StandIns.TOKEN + "\nmaximum-batch-size: 1");
        run.start();
        run.awaitStatus("Network/journal error; retrying");
        assertFalse(run.server.printed.toString().contains("[Server]"));
        assertEquals("", run.read("execution-journal.json"));
    }

    @Test
    void expiredLeaseIsNotDispatched() throws Exception {
        // A lease of -1 seconds has already expired on arrival, so delivery still reaches
        // Connected but neither dispatches nor journals it.
        run = new StandIns(SAY, -1, "server-token: " + StandIns.TOKEN);
        run.start();
        run.awaitStatus("Connected");
        assertFalse(run.server.printed.toString().contains("[Server]"));
        assertEquals("", run.read("execution-journal.json"));
    }

    @Test
    void interruptedDispatchIsAcknowledgedAsReviewAndNotRepeated() throws Exception {
        run = new StandIns(SAY, 60, "server-token: " + StandIns.TOKEN);
        // Leases directly from the store before the plug-in starts, to learn the leaseId that the
        // store assigned to order-1.
        JsonObject lease = new ApiClient("http://127.0.0.1:" + run.store.port(), StandIns.TOKEN, 5000, true).post("lease", new JsonObject());
        String leaseId = lease.getAsJsonArray("commands").get(0).getAsJsonObject().get("leaseId").getAsString();
        // An "executing" entry is what a dispatch cut off before its result was recorded leaves
        // behind.
        run.write("execution-journal.json", "[{\"id\":\"order-1\",\"leaseId\":\"" + leaseId + "\",\"state\":\"executing\",\"message\":\"m\"}]");
        run.start();
        run.awaitStatus("Connected");
        // The store confirms the interrupted entry without the say command being dispatched a
        // second time.
        assertTrue(run.read("execution-journal.json").contains("\"state\":\"acknowledged_review\""));
        assertFalse(run.server.printed.toString().contains("[Server]"));
    }

    @Test
    void damagedJournalDisablesDeliveryAndStaysUntouched() throws Exception {
        run = new StandIns(SAY, 60, "server-token: " + StandIns.TOKEN);
        // Truncated JSON makes Journal's constructor raise IOException.
        run.write("execution-journal.json", "[{\"id\":");
        run.start();
        run.awaitStatus("Journal unavailable; delivery disabled");
        // The damaged file is left as it was, byte for byte.
        assertEquals("[{\"id\":", run.read("execution-journal.json"));
    }
}
