/*
 * Polls a remote store API on one daemon network thread and runs the console commands it leases,
 * recording each in a journal before and after dispatch so that a crash never leads to a blind
 * replay. Each cycle first re-acknowledges journaled outcomes. It then builds an online-player
 * snapshot on the main thread, posts a heartbeat and a lease request, and dispatches each leased
 * command on the main thread before acknowledging the result. A generation counter, bumped by
 * stop(), invalidates in-flight cycles and scheduled tasks, so a reload, relink or disable cannot
 * let an old worker keep dispatching. Reload and key linking stop the worker, wait for it to end,
 * and rebuild the config, journal and client through configure().
 */
package com.caltato.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public final class CaltaToPlugin extends JavaPlugin {
    /**
     * Shown by /caltato status; written from both the network thread and the main thread, hence
     * volatile.
     */
    private volatile String status = "Not configured";
    private volatile long lastSuccess;
    private volatile int journalCount;
    /**
     * Set from the start of reloadSafely until configure runs; while set, shopClient returns null
     * and further reload or connect requests are refused.
     */
    private volatile boolean reloading;
    private volatile boolean connecting;
    /**
     * Incremented by every stop(); tasks capture the value when scheduled and stop acting once it
     * differs.
     */
    private volatile long generation;
    private volatile ApiClient api;
    private volatile ScheduledExecutorService worker;
    /**
     * Cleared by stop() and by a 401 or 403 response; active() requires it together with a
     * matching generation.
     */
    private volatile boolean running;
    private Journal journal;
    private int minimumPoll;
    private int maximumBackoff;
    private int threadTimeout;
    private int maximumBatch;
    /**
     * Consecutive failed cycles; reset by configure and by each successful poll, and used by
     * backoff() and warnFailure().
     */
    private int failures;
    private ShopMenu shop;

    @Override
    public void onEnable() {
        // The shop must exist before registerShopCommand hands it to ShopCommand; configure runs
        // last because it starts the worker.
        saveDefaultConfig();
        shop = new ShopMenu(this);
        registerShopCommand();
        configure();
    }

    @Override
    public void onDisable() {
        if (shop != null) shop.shutdown();
        stop();
    }

    ApiClient shopClient() {
        // Returns null during a reload so the shop does not use a client that is about to be
        // replaced.
        return reloading ? null : api;
    }

    long connectionGeneration() {
        return generation;
    }

    private void registerShopCommand() {
        // Strips one leading slash and lower-cases with the ROOT locale, so "/Shop" becomes
        // "shop".
        String label = getConfig().getString("buy-command", "buy").replaceFirst("^/", "")
                .toLowerCase(Locale.ROOT);
        // The label must be a letter followed by at most 31 letters, digits, underscores or
        // hyphens, and must not clash with the plugin's own command; otherwise it falls back to
        // "buy".
        if (!label.matches("[a-z][a-z0-9_-]{0,31}") || "caltato".equals(label)) label = "buy";
        List<String> aliases = new ArrayList<String>();
        for (String candidate : getConfig().getStringList("buy-aliases")) {
            candidate = candidate.replaceFirst("^/", "").toLowerCase(Locale.ROOT);
            // Aliases follow the same rule and drop copies of the label; repeats among the aliases
            // themselves are not filtered.
            if (candidate.matches("[a-z][a-z0-9_-]{0,31}") && !candidate.equals(label)
                    && !"caltato".equals(candidate)) {
                aliases.add(candidate);
            }
        }
        try {
            // getCommandMap is looked up reflectively on the server implementation; any reflective
            // or runtime failure lands in the catch below, leaving /caltato shop as the only
            // entry point.
            CommandMap map = (CommandMap) getServer().getClass().getMethod("getCommandMap").invoke(getServer());
            // Bukkit's register returns false when the label is already taken; the command then
            // stays reachable under the caltato: prefix.
            if (!map.register("caltato", new ShopCommand(this, shop, label, aliases))) {
                getLogger().info("The configured shop command is already in use. Use /caltato:" + label
                        + " or /caltato shop.");
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            getLogger().warning("Shop alias registration is unavailable. Players can use /caltato shop.");
        }
    }

    /**
     * Because running is cleared and generation bumped before shutdownNow, the interrupted worker
     * fails every active() check and its final schedule() call does nothing.
     */
    private synchronized void stop() {
        running = false;
        generation++;
        ScheduledExecutorService previous = worker;
        worker = null;
        if (previous != null) previous.shutdownNow();
    }

    private void configure() {
        // Always stops first, so at most one worker exists; if the steps below fail, running stays
        // false and api stays null.
        stop();
        reloading = false;
        api = null;
        if (shop != null) shop.invalidate();
        reloadConfig();
        // Values are clamped, for example 2 becomes 5; the backoff ceiling is never below
        // minimumPoll, the batch size never exceeds 10, and the HTTP timeout is converted to
        // milliseconds (10 becomes 10000).
        minimumPoll = clamp(getConfig().getInt("minimum-poll-seconds", 30), 5, 3600);
        maximumBackoff = clamp(getConfig().getInt("maximum-backoff-seconds", 300), minimumPoll, 3600);
        threadTimeout = clamp(getConfig().getInt("server-thread-timeout-seconds", 10), 1, 30);
        maximumBatch = clamp(getConfig().getInt("maximum-batch-size", 10), 1, 10);
        int httpTimeout = clamp(getConfig().getInt("http-timeout-seconds", 10), 2, 30) * 1000;
        try {
            // The journal is opened before the client; an IOException here disables delivery
            // rather than running without a record of past dispatches.
            journal = new Journal(new File(getDataFolder(), "execution-journal.json"));
            journalCount = journal.size();
            api = new ApiClient(getConfig().getString("base-url", "https://shop-service.example"),
                    getConfig().getString("server-token", "").trim(), httpTimeout,
                    getConfig().getBoolean("allow-insecure-localhost", false));
        } catch (IllegalArgumentException ex) {
            // The ApiClient constructor's rejection message, such as for a bad URL or token,
            // becomes the visible status.
            status = ex.getMessage();
            getLogger().warning(status);
            return;
        } catch (IOException ex) {
            status = "Journal unavailable; delivery disabled";
            getLogger().severe(status + ". Preserve the journal and investigate before retrying.");
            return;
        }
        failures = 0;
        running = true;
        status = "Waiting to connect";
        worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CaltaTo-Network");
                // A daemon thread does not keep the JVM alive on shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first poll runs after one second, tagged with the generation now in effect.
        schedule(1, generation);
    }

    private void schedule(long delaySeconds, final long currentGeneration) {
        final ScheduledExecutorService executor = worker;
        // A schedule request is dropped if delivery is stopped, superseded or shut down; a
        // RejectedExecutionException from a concurrent shutdown is likewise ignored.
        if (!running || currentGeneration != generation || executor == null || executor.isShutdown()) return;
        try {
            executor.schedule(new Runnable() { @Override public void run() { poll(currentGeneration); } },
                    delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) { }
    }

    private void poll(final long currentGeneration) {
        // The default wait is minimumPoll; the finally block re-arms with whatever delay holds,
        // including after early returns such as a 409 in flushJournal.
        long delay = minimumPoll;
        try {
            if (!active(currentGeneration)) return;
            // Outstanding outcomes must be acknowledged before new commands are leased; false
            // means a 409 conflict or loss of the active generation.
            if (!flushJournal(currentGeneration)) return;
            // The player list is read on the main thread; onMain gives up after threadTimeout
            // seconds.
            JsonObject snapshot = onMain(new Callable<JsonObject>() {
                @Override public JsonObject call() {
                    JsonObject body = new JsonObject();
                    body.addProperty("version", getDescription().getVersion());
                    body.addProperty("serverVersion", Bukkit.getBukkitVersion());
                    JsonArray online = new JsonArray();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        JsonObject player = new JsonObject();
                        player.addProperty("name", p.getName());
                        player.addProperty("uuid", p.getUniqueId().toString());
                        online.add(player);
                    }
                    body.add("onlinePlayers", online);
                    return body;
                }
            }, currentGeneration);
            JsonObject heartbeat = api.post("heartbeat", snapshot);
            delay = nextDelay(heartbeat);
            if (!active(currentGeneration)) return;
            JsonObject response = api.post("lease", snapshot);
            // The larger of the heartbeat and lease suggestions wins, for example 30 and 120 give
            // 120.
            delay = Math.max(delay, nextDelay(response));
            JsonArray commands = response.has("commands") ? response.getAsJsonArray("commands") : new JsonArray();
            // The whole batch is refused before any dispatch and counted as a failure with
            // backoff.
            if (commands.size() > maximumBatch) throw new IOException("API batch exceeds configured maximum; no commands dispatched.");
            for (JsonElement value : commands) {
                // Stops at the first command that is not executed and acknowledged, leaving the
                // rest of the batch for a later lease.
                if (!active(currentGeneration) || !process(value.getAsJsonObject(), currentGeneration)) break;
            }
            failures = 0;
            lastSuccess = System.currentTimeMillis();
            status = "Connected";
            journalCount = journal.size();
        } catch (InterruptedException ex) {
            // Raised by onMain when the generation is inactive, or by a wait interrupted by
            // shutdownNow; no failure is counted.
            Thread.currentThread().interrupt();
        } catch (ApiClient.ApiException ex) {
            failures++;
            status = "API HTTP " + ex.status;
            // On 401 or 403, running is cleared so the finally block's schedule does nothing until
            // a reload.
            if (ex.status == 401 || ex.status == 403) {
                running = false;
                getLogger().warning("CaltaTo token was rejected. Delivery paused; check or rotate the server token and use /caltato reload.");
                return;
            }
            warnFailure();
            delay = backoff();
        } catch (Exception ex) {
            failures++;
            status = ex instanceof IOException ? "Network/journal error; retrying" : "Delivery interrupted; retrying safely";
            warnFailure();
            delay = backoff();
        } finally {
            schedule(delay, currentGeneration);
        }
    }

    /**
     * Returns true only when the command was executed and acknowledged, which lets the batch
     * continue.
     */
    private boolean process(final JsonObject command, final long currentGeneration) throws Exception {
        final String id = required(command, "id", 128);
        final String lease = required(command, "leaseId", 128);
        final String text = required(command, "command", 500);
        final String player = required(command, "player", 16);
        final boolean online = command.has("online") && command.get("online").getAsBoolean();
        // With no expiry given, the value 0 makes the command count as expired and skipped below.
        final long expires = command.has("leaseExpiresAt") ? command.get("leaseExpiresAt").getAsLong() : 0L;
        if (!id.matches("[A-Za-z0-9_-]{1,128}") || !lease.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IOException("Invalid command identity.");
        }
        // For a known id nothing is dispatched again: the previous state maps to executed, failed
        // or review (for example "executing" becomes review), is re-recorded under the new lease,
        // and re-acknowledged.
        Journal.Entry previous = journal.get(id);
        if (previous != null) {
            String outcome = ("executed".equals(previous.state) || "acknowledged_executed".equals(previous.state)) ? "executed"
                    : (("failed".equals(previous.state) || "acknowledged_failed".equals(previous.state)) ? "failed" : "review");
            journal.put(id, lease, outcome, previous.message);
            boolean acknowledged = acknowledge(journal.get(id));
            return acknowledged && !"review".equals(outcome) && !"failed".equals(outcome);
        }
        // A rejected command is journaled as failed and acknowledged without dispatch; the batch
        // stops whether or not the acknowledgement succeeds.
        if (!CommandSafety.isSafe(text, player)) {
            journal.put(id, lease, "failed", "Instruction rejected before dispatch: unsafe command or player.");
            acknowledge(journal.get(id));
            return false;
        }
        // An expired command returns without any journal entry, so it can be leased again.
        if (expires <= System.currentTimeMillis()) return false;
        // The online check runs before journaling, so no "executing" entry is written for an
        // absent player.
        if (online && !onMain(new Callable<Boolean>() {
            @Override public Boolean call() { return playerOnline(player); }
        }, currentGeneration)) return false;
        // If the process dies after this write and before the next one, flushJournal later turns
        // the entry into review instead of replaying it.
        journal.put(id, lease, "executing", "Dispatch started; a crash before acknowledgement is ambiguous.");
        String result;
        try {
            result = onMain(new Callable<String>() {
                @Override public String call() {
                    // Expiry and presence are checked again right before dispatch, because time
                    // passes while the task waits in the main-thread queue.
                    if (!active(currentGeneration) || expires <= System.currentTimeMillis()) return "not_started";
                    if (online && !playerOnline(player)) return "not_started";
                    try {
                        boolean accepted = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text);
                        // A false return or any throwable is recorded as review, not failed, since
                        // the outcome is uncertain.
                        return accepted ? "executed" : "review";
                    } catch (Throwable ex) {
                        return "review";
                    }
                }
            }, currentGeneration);
        } catch (Exception ex) {
            // After a timeout or interruption the queued task may still run later, so the entry
            // becomes review and the error goes to poll's failure handling.
            journal.put(id, lease, "review", "Dispatch interrupted. Outcome is ambiguous; manual review required.");
            throw ex;
        }
        if ("not_started".equals(result)) {
            // The dispatch never began, so the "executing" entry is removed and the id stays free.
            journal.remove(id);
            return false;
        }
        String message = "executed".equals(result)
                ? "Console dispatcher accepted the instruction; target-plugin reward outcome is not independently verified."
                : "Console dispatch returned false or threw; check server logs before any manual replay.";
        journal.put(id, lease, result, message);
        boolean acknowledged = acknowledge(journal.get(id));
        return acknowledged && "executed".equals(result);
    }

    private boolean flushJournal(long currentGeneration) throws Exception {
        // The list is copied so the loop is unaffected by the journal writes that acknowledge
        // makes.
        List<Journal.Entry> pending = new ArrayList<Journal.Entry>(journal.pending());
        for (Journal.Entry entry : pending) {
            if (!active(currentGeneration)) return false;
            // An "executing" entry left by a crash is turned into review before acknowledgement
            // and is never dispatched again.
            if ("executing".equals(entry.state)) {
                journal.put(entry.id, entry.leaseId, "review",
                        "Recovered an incomplete dispatch after restart. Do not automatically replay.");
            }
            // Stops at the first unaccepted acknowledgement; later entries wait for the next
            // cycle.
            if (!acknowledge(journal.get(entry.id))) return false;
        }
        return true;
    }

    private boolean acknowledge(Journal.Entry entry) throws IOException {
        if (entry == null) return false;
        // Any state other than executed or failed, such as review or executing, is reported as
        // review.
        String outcome = "executed".equals(entry.state) ? "executed" : ("failed".equals(entry.state) ? "failed" : "review");
        JsonObject body = new JsonObject();
        body.addProperty("id", entry.id);
        body.addProperty("leaseId", entry.leaseId);
        body.addProperty("outcome", outcome);
        body.addProperty("message", entry.message);
        try {
            JsonObject response = api.post("ack", body);
            // A response without ok set to true becomes an IOException, counted as a cycle
            // failure.
            if (!response.has("ok") || !response.get("ok").getAsBoolean()) throw new IOException("Acknowledgement was not accepted.");
            // The acknowledged_ prefix records server confirmation; process maps it back to its
            // outcome if the id is leased again.
            journal.put(entry.id, entry.leaseId, "acknowledged_" + outcome, "Server acknowledged outcome: " + outcome);
            return true;
        } catch (ApiClient.ApiException ex) {
            // On conflict the local journal entry is kept and acknowledgement is retried later.
            if (ex.status == 409) { status = "Waiting for lease reconciliation"; return false; }
            throw ex;
        }
    }

    private <T> T onMain(Callable<T> callable, long currentGeneration) throws Exception {
        if (!active(currentGeneration)) throw new InterruptedException("Plugin stopping.");
        // callSyncMethod queues the callable on the main thread; calling this from the main thread
        // would block until the timeout.
        Future<T> future = Bukkit.getScheduler().callSyncMethod(this, callable);
        try {
            return future.get(threadTimeout, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // cancel(false) only prevents a task that has not started; a dispatch already running
            // still completes.
            future.cancel(false);
            throw ex;
        }
    }

    private boolean playerOnline(String name) {
        Player player = Bukkit.getPlayerExact(name);
        return player != null && player.isOnline();
    }

    private boolean active(long expectedGeneration) {
        // Interruption also counts as inactive, so shutdownNow halts a cycle even between
        // generation checks.
        return running && expectedGeneration == generation && !Thread.currentThread().isInterrupted();
    }

    private long nextDelay(JsonObject response) {
        // A missing or non-numeric value gives minimumPoll; others are clamped, so 1 becomes
        // minimumPoll and 9999 becomes 3600.
        if (!response.has("nextCheckSeconds")) return minimumPoll;
        try { return clamp(response.get("nextCheckSeconds").getAsInt(), minimumPoll, 3600); }
        catch (RuntimeException ex) { return minimumPoll; }
    }

    private long backoff() {
        // minimumPoll doubles per failure up to 2^6, is capped at maximumBackoff, and gets 0 to 3
        // seconds of jitter; for example 30 with 3 failures gives 240 to 243 under a 300 cap.
        return Math.min(maximumBackoff, minimumPoll * (1L << Math.min(failures, 6))) + (long) (Math.random() * 4);
    }

    private void warnFailure() {
        // Logs the first failure of a run and then every tenth, keeping the log quiet during long
        // outages.
        if (failures == 1 || failures % 10 == 0) {
            getLogger().warning("CaltaTo connection/delivery could not complete. Retrying with backoff; credentials are not logged. Current status: " + status);
        }
    }

    private static String required(JsonObject o, String key, int max) throws IOException {
        // A missing or JSON-null field and a value longer than max both raise IOException, failing
        // the whole cycle.
        if (!o.has(key) || o.get(key).isJsonNull()) throw new IOException("Missing instruction field.");
        String value = o.get(key).getAsString();
        if (value.length() > max) throw new IOException("Instruction field exceeds allowed size.");
        return value;
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private void reloadSafely(final CommandSender recipient, final ConfigurationChange change, final String message) {
        // Refuses overlapping reloads; the worker is captured before stop() nulls the field.
        if (reloading) { recipient.sendMessage(ChatColor.GRAY + "A configuration reload is already in progress."); return; }
        final ScheduledExecutorService previous = worker;
        reloading = true;
        stop();
        if (shop != null) shop.invalidate();
        final Runnable finish = new Runnable() {
            @Override public void run() {
                if (!isEnabled()) return;
                // If the change refuses, configure still restarts delivery with the prior settings
                // and no success message is sent.
                if (change != null && !change.apply()) { configure(); return; }
                configure();
                recipient.sendMessage(ChatColor.GREEN + message + " " + status);
            }
        };
        // isTerminated stays false while the interrupted cycle is still blocked, for example in an
        // HTTP call.
        final boolean pending = previous != null && !previous.isTerminated();
        if (pending) {
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                @Override public void run() {
                    try {
                        // On timeout, reloading stays set and the worker stays stopped, so reload
                        // and connect requests are refused until a restart.
                        if (!previous.awaitTermination(35, TimeUnit.SECONDS)) {
                            status = "Reload blocked; restart required";
                            getLogger().warning("Previous delivery worker has not stopped. Reload refused; restart the server safely.");
                            return;
                        }
                    } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
                    if (isEnabled()) {
                        // runTask throws IllegalPluginAccessException if the plugin was disabled
                        // in the meantime.
                        try { Bukkit.getScheduler().runTask(CaltaToPlugin.this, finish); }
                        catch (IllegalPluginAccessException ignored) { }
                    }
                }
            });
            recipient.sendMessage(ChatColor.GRAY + "Stopping the previous delivery worker before reconnecting...");
        } else finish.run();
    }

    private void connect(final CommandSender sender, final String key) {
        // Only the console may link a key, and the 64-character alphanumeric format is checked
        // before any network call.
        if (sender != Bukkit.getConsoleSender()) {
            sender.sendMessage(ChatColor.RED + "Link store keys from the private server console, not in-game chat.");
            return;
        }
        if (!key.matches("[A-Za-z0-9]{64}")) {
            sender.sendMessage(ChatColor.RED + "Enter the server key shown once in your store's Servers & delivery page.");
            return;
        }
        if (connecting || reloading) {
            sender.sendMessage(ChatColor.GRAY + "A connection change is already in progress.");
            return;
        }
        final ApiClient candidate;
        try {
            // The candidate client is built separately, so the current connection is untouched
            // until verification succeeds.
            candidate = new ApiClient(getConfig().getString("base-url", "https://shop-service.example"), key,
                    clamp(getConfig().getInt("http-timeout-seconds", 10), 2, 30) * 1000,
                    getConfig().getBoolean("allow-insecure-localhost", false));
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(ChatColor.RED + ex.getMessage());
            return;
        }
        connecting = true;
        // Captured so that any stop or reload during the check cancels the linking.
        final long expected = generation;
        sender.sendMessage(ChatColor.GRAY + "Checking the server key securely...");
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override public void run() {
                try {
                    final StoreCatalog info = new StoreCatalog(candidate.post("info", new JsonObject()), candidate.origin());
                    if (!isEnabled()) return;
                    Bukkit.getScheduler().runTask(CaltaToPlugin.this, new Runnable() {
                        @Override public void run() {
                            connecting = false;
                            if (generation != expected || reloading) {
                                sender.sendMessage(ChatColor.GRAY + "Configuration changed during the check. Run the connection command again.");
                                return;
                            }
                            reloadSafely(sender, new ConfigurationChange() {
                                @Override public boolean apply() {
                                    String prior = getConfig().getString("linked-server-id", "");
                                    // Linking to a different server id is refused while
                                    // unacknowledged journal entries exist, since they belong to
                                    // the old destination's leases.
                                    if (!info.serverId.equals(prior) && journal != null && !journal.pending().isEmpty()) {
                                        sender.sendMessage(ChatColor.RED + "Unconfirmed delivery results must be resolved before linking a different destination. Keep the execution journal.");
                                        return false;
                                    }
                                    getConfig().set("server-token", key);
                                    getConfig().set("linked-server-id", info.serverId);
                                    getConfig().set("linked-store-id", info.storeId);
                                    saveConfig();
                                    // Re-reads config.yml from disk to confirm the token was
                                    // actually written.
                                    if (!key.equals(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")).getString("server-token", ""))) {
                                        sender.sendMessage(ChatColor.RED + "The key could not be saved. Check the plugin folder permissions; the saved configuration has been kept.");
                                        return false;
                                    }
                                    try {
                                        // Restricts the file to owner read and write; filesystems
                                        // without POSIX support are skipped.
                                        Files.setPosixFilePermissions(new File(getDataFolder(), "config.yml").toPath(),
                                                PosixFilePermissions.fromString("rw-------"));
                                    } catch (UnsupportedOperationException | IOException | SecurityException ignored) { }
                                    return true;
                                }
                            }, "Linked to " + info.name + " / " + info.serverName + ".");
                        }
                    });
                } catch (Exception ex) {
                    // On success, connecting is reset on the main thread instead, just before the
                    // generation check.
                    connecting = false;
                    if (isEnabled()) {
                        try { Bukkit.getScheduler().runTask(CaltaToPlugin.this, new Runnable() {
                            @Override public void run() {
                                sender.sendMessage(ChatColor.RED + "The key could not be verified. Check the server key and base-url; the previous connection has been kept.");
                            }
                        }); } catch (IllegalPluginAccessException ignored) { }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Shop requests are handled before the permission check, so players without
        // caltato.admin can open the shop.
        if (args.length > 0 && ("shop".equalsIgnoreCase(args[0]) || "buy".equalsIgnoreCase(args[0]))) {
            if (sender instanceof Player) shop.open((Player) sender);
            else sender.sendMessage("Players can use the configured shop command or /caltato shop.");
            return true;
        }
        if (!sender.hasPermission("caltato.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
            sender.sendMessage(ChatColor.GREEN + "CaltaTo: " + ChatColor.WHITE + status);
            sender.sendMessage(ChatColor.GRAY + "Delivery journal: " + journalCount
                    + " instruction IDs. Last API success: "
                    + (lastSuccess == 0 ? "never" : ((System.currentTimeMillis() - lastSuccess) / 1000) + "s ago"));
            sender.sendMessage(ChatColor.GRAY + "Server-scoped delivery. Keys are never included in status output.");
            return true;
        }
        if ("connect".equalsIgnoreCase(args[0]) || "key".equalsIgnoreCase(args[0])) {
            if (args.length != 2) sender.sendMessage(ChatColor.GRAY + "Private console: caltato connect <server-key>");
            else connect(sender, args[1]);
            return true;
        }
        if ("reload".equalsIgnoreCase(args[0])) {
            reloadSafely(sender, null, "CaltaTo configuration reloaded. Changes to buy-command or buy-aliases require a server restart.");
            return true;
        }
        // False lets Bukkit report unknown subcommands.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by case-insensitive prefix; non-admins see only
        // "shop".
        if (args.length != 1) return Collections.emptyList();
        List<String> options = sender.hasPermission("caltato.admin")
                ? Arrays.asList("shop", "status", "reload", "connect") : Collections.singletonList("shop");
        List<String> matches = new ArrayList<String>();
        for (String option : options) if (option.startsWith(args[0].toLowerCase(Locale.ROOT))) matches.add(option);
        return matches;
    }

    /**
     * Returning false aborts the change; reloadSafely still reconfigures with the prior settings.
     */
    private interface ConfigurationChange { boolean apply(); }
}
