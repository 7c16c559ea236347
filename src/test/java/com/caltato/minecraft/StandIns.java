/*
 * Runs the plug-in as the server stand-in loads it, against the store stand-in on a free loopback
 * port, both in this JVM, and lets a test type console lines and wait for what comes back.
 */
package com.caltato.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.bukkit.Server;

import storeapi.StoreServer;

final class StandIns {
    static final String TOKEN = "TestServerKey0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNO";
    final StoreServer store;
    final Server server;
    final File folder;

    /**
     * The store leases the given commands (JSON objects, names and strings unquoted or in single
     * quotes). A null config leaves config.yml to the plug-in; any other is written after base-url
     * and allow-insecure-localhost, which point at the store.
     */
    StandIns(String commands, int leaseSeconds, String config) throws IOException {
        store = new StoreServer(JsonParser.parseString("{token:'" + TOKEN + "',store:{id:'store_1',name:'Blocky Goods',slug:'blocky-goods'},"
                + "server:{id:'server_1',name:'Survival'},available:true,nextCheckSeconds:5,leaseSeconds:" + leaseSeconds + ",packages:["
                + "{id:'vip',name:'VIP Rank',category:'Ranks',description:'A gold name',icon:'crown',price:1999},"
                + "{id:'apples',name:'Apple Crate',category:'Items',description:'',icon:'heart',price:499}],"
                + "commands:[" + commands + "]}").getAsJsonObject(), 0);
        File root = Files.createTempDirectory("caltato").toFile();
        folder = new File(root, "plugins/CaltaTo");
        folder.mkdirs();
        if (config != null) write("config.yml", "base-url: http://127.0.0.1:" + store.port() + "\nallow-insecure-localhost: true\n" + config);
        server = new Server(root);
    }

    void start() throws Exception {
        server.getScheduler().callSyncMethod(null, new Callable<Object>() {
            @Override public Object call() throws Exception { return server.load(StandIns.class.getClassLoader()); }
        }).get();
    }

    /** Types a console line and returns what it printed at once. */
    String type(String line) throws Exception {
        int from = server.printed.length();
        server.console(line);
        return server.printed.substring(from);
    }

    /** Waits up to ten seconds for the text to be printed. */
    void await(String text) throws Exception {
        for (int i = 0; i < 100 && !server.printed.toString().contains(text); i++) Thread.sleep(100);
        if (!server.printed.toString().contains(text)) fail("Never printed: " + text + "\n" + server.printed);
    }

    /** Types caltato status until it shows the status, for up to ten seconds. */
    void awaitStatus(String status) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (type("caltato status").contains("CaltaTo: " + status + "\n")) return;
            Thread.sleep(100);
        }
        fail("Status never became " + status + "\n" + server.printed);
    }

    String read(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    void close() throws Exception {
        server.stop();
        store.stop();
    }
}
