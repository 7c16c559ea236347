/*
 * Shows players a paged chest menu of store packages and, when they click one, sends a clickable
 * chat link to the web checkout. The open method checks permission and connection first. It then
 * uses a short-lived shared cache, or fetches the catalog on one background thread and hands the
 * result to the main server thread through the scheduler to render. Each rendered inventory
 * belongs to a Menu holder that records its owner, the connection generation and client, and maps
 * slots to actions. The click listener runs those actions a tick later, and only while the same
 * menu, connection and permission still hold.
 */
package com.caltato.minecraft;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.IllegalPluginAccessException;

/** Chest menu that lists the store catalog and links players to the web checkout. */
final class ShopMenu implements Listener {
    private final CaltaToPlugin plugin;
    /**
     * Players with a catalog fetch queued or running, so each player has at most one pending
     * fetch. Entries are removed in the worker's finally block, on rejection or on quit. It is a
     * concurrent set because the worker thread removes from it.
     */
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();
    /**
     * Millisecond time of each player's last fetch attempt; open ignores a repeat within 2000 ms
     * of it.
     */
    private final Map<UUID, Long> cooldown = new HashMap<UUID, Long>();
    /**
     * One worker thread with a queue of 32; AbortPolicy rejects further submissions, and open then
     * tells the player the store is busy.
     */
    private final ThreadPoolExecutor network;
    /**
     * Last fetched catalog, shared by all players; null means there is nothing to reuse. Volatile
     * because the worker writes it while other threads read it.
     */
    private volatile Cache cache;

    /**
     * Pairs a catalog with the client instance that fetched it and an expiry in epoch
     * milliseconds; a hit needs the same client and an unexpired until.
     */
    private static final class Cache {
        final ApiClient client;
        final StoreCatalog catalog;
        final long until;
        Cache(ApiClient c, StoreCatalog s, long u) { client = c; catalog = s; until = u; }
    }

    /**
     * Lets listeners recognise shop inventories through getHolder, and carries the slot-to-action
     * map plus the owner and connection snapshot that clicks are checked against.
     */
    private static final class Menu implements InventoryHolder {
        final UUID player; final long generation; final ApiClient client;
        final Map<Integer, Runnable> actions = new HashMap<Integer, Runnable>();
        Inventory inventory;
        Menu(UUID p, long g, ApiClient c) { player = p; generation = g; client = c; }
        public Inventory getInventory() { return inventory; }
    }

    ShopMenu(CaltaToPlugin plugin) {
        this.plugin = plugin;
        // Core and maximum size are both 1, so the zero keep-alive never applies; the daemon flag
        // keeps this thread from holding the JVM open.
        network = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32),
            new ThreadFactory() { public Thread newThread(Runnable r) { Thread t = new Thread(r, "CaltaTo-Catalog"); t.setDaemon(true); return t; }},
            new ThreadPoolExecutor.AbortPolicy());
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Clearing the cache forces the next open to fetch again; closing open menus stops players
     * acting on the old catalog.
     */
    void invalidate() {
        cache = null;
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) player.closeInventory();
    }
    /**
     * shutdownNow interrupts a running fetch and drops queued ones.
     */
    void shutdown() { invalidate(); network.shutdownNow(); }

    void open(final Player player) {
        if (!player.hasPermission("caltato.buy")) { player.sendMessage(ChatColor.RED + "You do not have permission to open the store."); return; }
        final ApiClient client = plugin.shopClient();
        if (client == null) { player.sendMessage(ChatColor.GRAY + "This server's store is not connected yet."); return; }
        // The generation is captured now, so a reconnect during the fetch makes valid fail and the
        // stale result is dropped.
        final long generation = plugin.connectionGeneration(); final Cache hit = cache;
        // A cache hit renders at once on the calling thread, skipping the cooldown and the queue.
        if (hit != null && hit.client == client && hit.until > System.currentTimeMillis()) { render(player, client, generation, hit.catalog, null, 0); return; }
        final UUID id = player.getUniqueId(); final Long last = cooldown.get(id);
        // Drops a request while one is in flight or within 2 seconds of the last attempt: after an
        // attempt at 1000, one at 2500 is ignored and one at 3000 proceeds.
        if (loading.contains(id) || (last != null && System.currentTimeMillis() - last < 2000)) return;
        cooldown.put(id, System.currentTimeMillis()); loading.add(id);
        // Clamps the configured lifetime to 5..120 seconds: 300 becomes 120, 0 becomes 5, and the
        // default is 30.
        final int seconds = Math.max(5, Math.min(120, plugin.getConfig().getInt("catalog-cache-seconds", 30)));
        try { network.execute(new Runnable() { public void run() {
            try {
                // Rechecked because the connection may have changed while the task waited in the
                // queue.
                if (!valid(client, generation)) return;
                Cache cached = cache;
                // A fresh result is cached only if the connection is still current after the
                // blocking post, so a reconnect mid-request never caches the old client's catalog.
                final StoreCatalog catalog;
                // Another queued request may already have refreshed the cache.
                if (cached != null && cached.client == client && cached.until > System.currentTimeMillis()) catalog = cached.catalog;
                else { catalog = new StoreCatalog(client.post("catalog", new JsonObject()), client.origin()); if (!valid(client, generation)) return; cache = new Cache(client, catalog, System.currentTimeMillis() + seconds * 1000L); }
                // Rendering touches Bukkit inventories, so it runs on the main thread. The player
                // is looked up again by UUID and rechecked, since they may have left or lost
                // permission in the meantime.
                onServer(new Runnable() { public void run() {
                    Player p = Bukkit.getPlayer(id); if (p == null || !p.isOnline() || !valid(client, generation) || !p.hasPermission("caltato.buy")) return;
                    render(p, client, generation, catalog, null, 0);
                }});
            } catch (IOException | RuntimeException ex) { onServer(new Runnable() { public void run() {
                // Network errors and catalog validation errors, which StoreCatalog raises as
                // IOException, only produce a chat message, and only if the player and connection
                // are still current.
                Player p = Bukkit.getPlayer(id); if (p != null && p.isOnline() && valid(client, generation)) p.sendMessage(ChatColor.RED + "The store could not load. Please try again shortly."); }}); }
            finally { loading.remove(id); }
        }});} catch (RejectedExecutionException ex) { loading.remove(id); player.sendMessage(ChatColor.GRAY + "The store is busy. Please try again shortly."); }
    }

    /**
     * Skips scheduling once the plugin is disabled, and swallows the access exception Bukkit
     * throws when a disabled plugin schedules, so the worker thread does not fail.
     */
    private void onServer(Runnable action) { if (!plugin.isEnabled()) return; try { Bukkit.getScheduler().runTask(plugin, action); } catch (IllegalPluginAccessException e) {} }
    /**
     * A snapshot is current only while the plugin is enabled and both the client instance and the
     * generation counter still match.
     */
    private boolean valid(ApiClient client, long generation) { return plugin.isEnabled() && plugin.shopClient() == client && plugin.connectionGeneration() == generation; }

    /**
     * Builds a fresh 54-slot inventory on every call: slots 0-44 hold up to 45 entries per page
     * and the bottom row holds controls. With no category given and more than one category present
     * it lists categories; otherwise it lists products, filtered to the category if one is given.
     */
    private void render(final Player player, final ApiClient client, final long generation, final StoreCatalog catalog, String category, int requestedPage) {
        if (!valid(client, generation)) return;
        if (!catalog.available) { player.sendMessage(ChatColor.GRAY + "This store is temporarily unavailable."); return; }
        Map<String, Integer> categories = new LinkedHashMap<String, Integer>();
        // Counts products per category in first-seen order, which also fixes the order of the
        // category books.
        for (StoreCatalog.Product product : catalog.products) categories.put(product.category, categories.containsKey(product.category) ? categories.get(product.category) + 1 : 1);
        boolean showCategories = category == null && categories.size() > 1;
        List<String> categoryNames = new ArrayList<String>(categories.keySet()); List<StoreCatalog.Product> products = new ArrayList<StoreCatalog.Product>();
        for (StoreCatalog.Product product : catalog.products) if (category == null || category.equals(product.category)) products.add(product);
        // Clamps the page to the last one: a total of 100 gives a last page of 99/45 = 2, so a
        // request for 5 shows page 2, and a total of 0 gives page 0.
        int total = showCategories ? categoryNames.size() : products.size(); int page = Math.max(0, Math.min(requestedPage, Math.max(0, (total - 1) / 45)));
        final Menu holder = new Menu(player.getUniqueId(), generation, client);
        String title = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("gui-title", "&8{store}").replace("{store}", catalog.name));
        // Caps the title at 32 characters and removes a section sign left dangling by the cut, so
        // no half colour code ends it.
        if (title.length() > 32) title = title.substring(0, 32); if (title.endsWith(String.valueOf(ChatColor.COLOR_CHAR))) title = title.substring(0, title.length() - 1);
        holder.inventory = Bukkit.createInventory(holder, 54, title);
        // For page 1 with a total of 100, this copies entries 45..89 into slots 0..44.
        for (int i = page * 45; i < Math.min(total, (page + 1) * 45); i++) {
            final int slot = i - page * 45;
            if (showCategories) {
                final String selected = categoryNames.get(i); holder.inventory.setItem(slot, item(Material.BOOK, ChatColor.WHITE + selected, categories.get(selected) + " packages", "Click to browse"));
                holder.actions.put(slot, new Runnable() { public void run() { render(player, client, generation, catalog, selected, 0); }});
            } else {
                // Only heart and crown get their own materials; any other icon value shows a
                // diamond.
                final StoreCatalog.Product product = products.get(i); Material icon = "heart".equals(product.icon) ? Material.APPLE : ("crown".equals(product.icon) ? Material.GOLDEN_HELMET : Material.DIAMOND);
                // Price is held in hundredths, so 1999 shows as £19.99.
                String price = String.format(Locale.UK, "£%.2f", product.price / 100D);
                List<String> lore = new ArrayList<String>(); lore.add(ChatColor.GREEN + price); lore.add(ChatColor.GRAY + product.category);
                for (String line : wrap(product.description)) lore.add(ChatColor.GRAY + line);
                lore.add(""); lore.add(ChatColor.YELLOW + "Click for secure web checkout");
                holder.inventory.setItem(slot, item(icon, ChatColor.WHITE + product.name, lore.toArray(new String[0])));
                holder.actions.put(slot, new Runnable() { public void run() { browser(player, catalog, product); }});
            }
        }
        // Slot 22 sits mid-grid and is used only when nothing is listed.
        if (total == 0) holder.inventory.setItem(22, item(Material.BARRIER, ChatColor.GRAY + "No packages available", "Check back soon."));
        // The back button appears only inside a category view, and only when there are other
        // categories to return to.
        if (category != null && categories.size() > 1) control(holder, 45, Material.BOOK, "Categories", new Runnable() { public void run() { render(player, client, generation, catalog, null, 0); }});
        // Page count rounds up and is at least 1: a total of 45 gives 1, 46 gives 2 and 0 gives 1.
        holder.inventory.setItem(47, item(Material.PAPER, ChatColor.GRAY + "Page " + (page + 1) + " / " + Math.max(1, (total + 44) / 45)));
        if (page > 0) control(holder, 48, Material.ARROW, "Previous page", new Runnable() { public void run() { render(player, client, generation, catalog, category, page - 1); }});
        control(holder, 49, Material.BARRIER, "Close", new Runnable() { public void run() { player.closeInventory(); }});
        // Page 0 with a total of 46 shows Next, since 45 < 46.
        if ((page + 1) * 45 < total) control(holder, 50, Material.ARROW, "Next page", new Runnable() { public void run() { render(player, client, generation, catalog, category, page + 1); }});
        control(holder, 53, Material.EMERALD, "View web store", new Runnable() { public void run() { browser(player, catalog, null); }});
        player.openInventory(holder.inventory);
    }

    /**
     * A null product links to the store page; otherwise the link goes to that package's checkout.
     */
    private void browser(Player player, StoreCatalog catalog, StoreCatalog.Product product) {
        player.closeInventory(); String url = catalog.checkoutUrl(player.getName(), product);
        TextComponent link = new TextComponent(product == null ? "[Open " + catalog.name + "]" : "[Buy " + product.name + "]");
        link.setColor(net.md_5.bungee.api.ChatColor.GREEN); link.setUnderlined(true); link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        player.sendMessage(ChatColor.GRAY + "Complete your purchase securely in your browser:"); player.spigot().sendMessage(link);
    }
    private static void control(Menu menu, int slot, Material material, String title, Runnable action) { menu.inventory.setItem(slot, item(material, ChatColor.WHITE + title)); menu.actions.put(slot, action); }
    /**
     * Lore is set only when lines are given, so control buttons carry just a name.
     */
    private static ItemStack item(Material material, String name, String... lore) { ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); meta.setDisplayName(name); if (lore.length > 0) meta.setLore(Arrays.asList(lore)); item.setItemMeta(meta); return item; }
    /**
     * Splits text into at most four lines of up to 34 characters and drops the rest. It breaks at
     * the last space at or before index 34 when that space is past index 12, otherwise mid-word.
     * For example, text with spaces at 5 and 40 is cut hard at 34.
     */
    private static List<String> wrap(String value) { if (value.isEmpty()) return Collections.emptyList(); List<String> lines = new ArrayList<String>(); String rest = value; while (!rest.isEmpty() && lines.size() < 4) { int end = Math.min(34, rest.length()); if (end < rest.length()) { int space = rest.lastIndexOf(' ', end); if (space > 12) end = space; } lines.add(rest.substring(0, end)); rest = rest.substring(end).trim(); } return lines; }

    /**
     * Cancels every click in a menu view, including clicks in the player's own inventory, so
     * nothing moves. Only plain left or right clicks by the owner on a mapped raw slot act, and
     * raw slots from 54 upward are never mapped. The action runs a tick later after checking again
     * that the same menu is still open, the connection is current and permission remains.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) { Inventory top = event.getView().getTopInventory(); if (!(top.getHolder() instanceof Menu)) return; event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player) || (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT)) return; final Menu menu = (Menu) top.getHolder(); final Player player = (Player) event.getWhoClicked(); if (!menu.player.equals(player.getUniqueId()) || !valid(menu.client, menu.generation) || !player.hasPermission("caltato.buy")) return; final Runnable action = menu.actions.get(event.getRawSlot()); if (action == null) return; onServer(new Runnable() { public void run() { if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == menu && valid(menu.client, menu.generation) && player.hasPermission("caltato.buy")) action.run(); }}); }
    /**
     * Drags are cancelled too, since they bypass click events.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true); }
    /**
     * Clears per-player state so a rejoining player is not blocked by an old cooldown or a lost
     * in-flight flag.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { cooldown.remove(event.getPlayer().getUniqueId()); loading.remove(event.getPlayer().getUniqueId()); }
}
