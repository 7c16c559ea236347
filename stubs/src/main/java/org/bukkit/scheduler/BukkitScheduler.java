/*
 * Stand-in for Bukkit's scheduler: one main thread, on which the server stand-in also runs console
 * lines, and a pool of daemon threads for asynchronous tasks. A disabled plug-in may not schedule.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService main = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) { return new Thread(r, "Server thread"); }
    });
    private final ExecutorService async = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Scheduler async");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void runTask(Plugin plugin, Runnable task) {
        check(plugin);
        main.execute(task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        async.execute(task);
    }

    /** The server stand-in passes no plug-in for its own work on the main thread. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        check(plugin);
        return main.submit(task);
    }

    public void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }

    private static void check(Plugin plugin) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalPluginAccessException("A disabled plug-in may not schedule tasks.");
    }
}
