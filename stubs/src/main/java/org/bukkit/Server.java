/*
 * Stand-in for a Bukkit server, for trying and testing CaltaTo on a machine without Minecraft. It
 * loads each plug-in jar in plugins/ by its plugin.yml (data folder plugins/<name>/, commands,
 * permission defaults) and enables it, runs one main thread for console lines and scheduled tasks,
 * and reads a console whose lines are server commands or: join <name>, quit <name>,
 * as <name> <command line>, click <name> <raw slot> [right], tab <name|console> <partial line> and
 * stop. Its one game command is say. Whatever the console or a player is sent is printed after the
 * receiver's name, without colour codes.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Everything printed so far, so that tests can read what each receiver was sent. */
    public final StringBuffer printed = new StringBuffer();
    private final File folder;
    private final CommandMap commandMap = new CommandMap();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    /** Permissions whose plugin.yml default is true; players here are not op and hold only these. */
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        commandMap.register("minecraft", new Command("say", "Broadcasts a message", "/say <message>", Collections.<String>emptyList()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                String message = "[Server] " + String.join(" ", args);
                console.sendMessage(message);
                for (Player player : players.values()) player.sendMessage(message);
                return true;
            }
        });
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        final Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles();
        for (final File jar : jars == null ? new File[0] : jars) {
            if (!jar.getName().endsWith(".jar")) continue;
            try {
                server.onMain(new Callable<Object>() {
                    @Override public Object call() throws Exception {
                        return server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
                    }
                });
            } catch (Exception ex) { server.print("console", "Could not load " + jar + ": " + ex); }
        }
        server.print("console", "Server stand-in ready. Type a command, join <name>, quit <name>, as <name> <command>, click <name> <slot> [right], tab <name|console> <line> or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null && !"stop".equals(line.trim()); line = in.readLine()) {
            try { server.console(line); } catch (Exception ex) { server.print("console", "Error: " + ex.getMessage()); }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the loader holds, registers its commands and permissions, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) { yml = new Yaml().load(in); }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        for (Map.Entry<String, Map<String, Object>> command : section(yml, "commands").entrySet()) {
            Object usage = command.getValue().get("usage");
            commandMap.register(description.getName().toLowerCase(Locale.ROOT),
                    new PluginCommand(command.getKey(), usage == null ? "/" + command.getKey() : usage.toString(), plugin));
        }
        for (Map.Entry<String, Map<String, Object>> permission : section(yml, "permissions").entrySet()) {
            if (Boolean.TRUE.equals(permission.getValue().get("default"))) granted.add(permission.getKey());
        }
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> yml, String key) {
        Object value = yml.get(key);
        return value instanceof Map ? (Map<String, Map<String, Object>>) value : Collections.<String, Map<String, Object>>emptyMap();
    }

    /** Runs one console line on the main thread and returns when it is done. */
    public void console(final String line) throws Exception {
        onMain(new Callable<Object>() {
            @Override public Object call() { handle(line); return null; }
        });
    }

    private void handle(String line) {
        // Only leading blanks are dropped, so that a tab line ending in a space completes the next word.
        String[] words = line.replaceFirst("^\\s+", "").split(" +", 3);
        if (words[0].isEmpty()) return;
        if (words.length == 2 && "join".equals(words[0])) join(new Player(this, words[1]));
        else if (words.length == 2 && "quit".equals(words[0])) {
            Player player = player(words[1]);
            players.remove(player.getName());
            print(player.getName(), "left the game");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        } else if (words.length == 3 && "as".equals(words[0])) dispatchCommand(player(words[1]), words[2].replaceFirst("^/", ""));
        else if (words.length == 3 && "click".equals(words[0])) click(player(words[1]), words[2].split(" "));
        else if (words.length == 3 && "tab".equals(words[0])) {
            CommandSender sender = "console".equals(words[1]) ? console : player(words[1]);
            sender.sendMessage("Tab completions: " + tabComplete(sender, words[2]));
        } else dispatchCommand(console, line.trim());
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return player;
    }

    /** Lets the player join; a test may hand in a player of its own here. */
    public void join(Player player) {
        players.put(player.getName(), player);
        print(player.getName(), "joined the game");
    }

    private void click(Player player, String[] args) {
        int slot = Integer.parseInt(args[0]);
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), player, slot,
                args.length > 1 && "right".equals(args[1]) ? ClickType.RIGHT : ClickType.LEFT);
        pluginManager.callEvent(event);
        // A click that no listener cancels takes the item out of the slot, as a chest would.
        Inventory top = event.getView().getTopInventory();
        if (!event.isCancelled() && slot < top.getSize()) top.setItem(slot, null);
    }

    private List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length == 1) return Collections.emptyList();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** True when a command was found and run; an unknown command tells the sender so and gives false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Disables every plug-in on the main thread, then ends the main thread and the async pool. */
    public void stop() throws Exception {
        onMain(new Callable<Object>() {
            @Override public Object call() {
                for (JavaPlugin plugin : plugins) plugin.setEnabled(false);
                return null;
            }
        });
        scheduler.shutdown();
    }

    private <T> T onMain(Callable<T> task) throws Exception {
        try {
            return scheduler.callSyncMethod(null, task).get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    /** Prints what the receiver is sent, without colour codes, and keeps it for tests. */
    public void print(String receiver, String message) {
        String line = "[" + receiver + "] " + ChatColor.stripColor(message);
        System.out.println(line);
        printed.append(line).append('\n');
    }

    public boolean hasDefaultPermission(String permission) { return granted.contains(permission); }

    public CommandMap getCommandMap() { return commandMap; }

    public Collection<Player> getOnlinePlayers() { return players.values(); }

    public Player getPlayerExact(String name) { return players.get(name); }

    public CommandSender getConsoleSender() { return console; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }
}
