/*
 * Each of the plug-in's tasks, tried through the plug-in as the server stand-in loads it and the
 * store stand-in serves it, driven the way the console and a player drive them.
 */
package com.caltato.minecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JobsTest {
    private StandIns run;

    @AfterEach
    void stop() throws Exception {
        run.close();
    }

    @Test
    void enableWritesDefaultConfigAndRegistersShopCommandWithAlias() throws Exception {
        // A null config lets the plug-in write its own default config, which does not point at the
        // store, so it never connects.
        run = new StandIns("", 60, null);
        run.start();
        assertTrue(run.read("config.yml").contains("buy-command: buy"));
        run.type("join Steve");
        // "buy" comes from buy-command in the default config; "store" reaches the same handler.
        assertTrue(run.type("as Steve buy").contains("[Steve] This server's store is not connected yet."));
        assertTrue(run.type("as Steve store").contains("[Steve] This server's store is not connected yet."));
    }

    @Test
    void connectLinksTheKeyAndSavesIt() throws Exception {
        run = new StandIns("", 60, "");
        run.start();
        // The key is verified with the store asynchronously, so the result is awaited rather than
        // read from type.
        run.type("caltato connect " + StandIns.TOKEN);
        run.await("[console] Linked to Blocky Goods / Survival.");
        String config = run.read("config.yml");
        // The saved config holds the key and the id of the server the store answered with,
        // server_1.
        assertTrue(config.contains("server-token: " + StandIns.TOKEN) && config.contains("linked-server-id: server_1"), config);
    }

    @Test
    void statusShowsStateJournalAndLastSuccess() throws Exception {
        run = new StandIns("", 60, "");
        run.start();
        String status = run.type("caltato status");
        // With no key, the status is the refusal message from ApiClient's constructor.
        assertTrue(status.contains("[console] CaltaTo: No server key is linked yet."), status);
        assertTrue(status.contains("[console] Delivery journal: 0 instruction IDs. Last API success: never"), status);
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        run = new StandIns("", 60, "");
        run.start();
        // Changes the file on disk behind the running plug-in; only reload makes it read the key.
        run.write("config.yml", run.read("config.yml") + "server-token: " + StandIns.TOKEN + "\n");
        run.type("caltato reload");
        run.await("CaltaTo configuration reloaded. Changes to buy-command or buy-aliases require a server restart. Waiting to connect");
    }

    @Test
    void deliveryDispatchesAcknowledgesAndFailsUnsafeCommands() throws Exception {
        // order-2 is refused by CommandSafety, but its failure is still reported to and confirmed
        // by the store.
        run = new StandIns("{id:'order-1',command:'say Steve thanks',player:'Steve'},{id:'order-2',command:'op Steve',player:'Steve'}",
                60, "server-token: " + StandIns.TOKEN);
        run.start();
        run.awaitStatus("Connected");
        String journal = run.read("execution-journal.json");
        assertTrue(journal.contains("{\"id\":\"order-1\",") && journal.contains("\"state\":\"acknowledged_executed\""), journal);
        assertTrue(journal.contains("{\"id\":\"order-2\",") && journal.contains("\"state\":\"acknowledged_failed\""), journal);
        // The say command sends its broadcast to the console, which prints it after its own name.
        assertTrue(run.server.printed.toString().contains("[console] [Server] Steve thanks"));
        // The server has no op command, so dispatching order-2 would have printed "Unknown
        // command"; its absence shows that it was never dispatched.
        assertFalse(run.server.printed.toString().contains("Unknown command"));
        assertTrue(run.type("caltato status").matches("(?s).*Delivery journal: 2 instruction IDs\\. Last API success: \\d+s ago.*"));
    }

    @Test
    void shopListsCategoriesPackagesAndGivesCheckoutLinks() throws Exception {
        run = new StandIns("", 60, "server-token: " + StandIns.TOKEN);
        run.start();
        run.type("join Steve");
        run.type("as Steve buy");
        // Slot 0 shows the Ranks category, which holds only the VIP package.
        run.await("[Steve]   slot 0 BOOK: Ranks | 1 packages | Click to browse");
        run.type("click Steve 0");
        // The price of 1999 is shown as £19.99.
        run.await("[Steve]   slot 0 GOLDEN_HELMET: VIP Rank | £19.99 | Ranks | A gold name |  | Click for secure web checkout");
        // Neither a click on a label nor a drag moves anything out of the menu.
        run.type("click Steve 47");
        // The server empties a slot after any click that no listener cancelled, so an item still
        // in slot 47 proves that the plug-in cancelled the click.
        InventoryView view = Bukkit.getPlayerExact("Steve").getOpenInventory();
        assertNotNull(view.getTopInventory().getItem(47));
        InventoryDragEvent drag = new InventoryDragEvent(view);
        run.server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        run.type("click Steve 0");
        // The checkout link is built on the store's origin, with the player and the package id.
        run.await("[Steve] [Buy VIP Rank] -> http://127.0.0.1:" + run.store.port() + "/checkout/shop/blocky-goods?player=Steve&package=vip");
        run.type("as Steve caltato shop");
        // Slot 53 of the menu opened by "caltato shop" gives the link to the whole store.
        run.type("click Steve 53");
        run.await("[Steve] [Open Blocky Goods] -> http://127.0.0.1:" + run.store.port() + "/shopfront/blocky-goods?player=Steve");
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        run = new StandIns("", 60, null);
        run.start();
        run.type("join Steve");
        // The console holds every permission, so reload is offered.
        assertTrue(run.type("tab console caltato re").contains("[console] Tab completions: [reload]"));
        // A player with default permissions is offered only shop.
        assertTrue(run.type("tab Steve caltato ").contains("[Steve] Tab completions: [shop]"));
    }
}
