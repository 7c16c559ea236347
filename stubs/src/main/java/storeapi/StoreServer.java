/*
 * Stand-in for the web store's server API, for trying and testing CaltaTo on this machine: a small
 * HTTP server on loopback that answers info, catalog, heartbeat, lease and ack from a JSON data file
 * (token, store, server, available, packages, commands, nextCheckSeconds, leaseSeconds). It leases
 * each command that is not yet acknowledged and not under an unexpired lease, accepts an ack only
 * for the current lease, and prints each acknowledged outcome. A wrong token gets 401.
 * Start: java -cp stubs/target/stubs.jar storeapi.StoreServer <port> stubs/store.json
 */
package storeapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StoreServer {
    private final JsonObject data;
    private final HttpServer http;
    /** Per command id: its current lease id, the lease's expiry, and the outcome once acknowledged. */
    private final Map<String, String> leases = new HashMap<String, String>();
    private final Map<String, Long> expiries = new HashMap<String, Long>();
    private final Map<String, String> outcomes = new HashMap<String, String>();

    public StoreServer(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException { answer(exchange); }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).getAsJsonObject();
        StoreServer store = new StoreServer(data, Integer.parseInt(args[0]));
        System.out.println("Store API stand-in listening on http://127.0.0.1:" + store.port() + "/");
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Requests are answered one at a time, on the HTTP server's one dispatcher thread. */
    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        String path = exchange.getRequestURI().getPath();
        if (!("Bearer " + data.get("token").getAsString()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = error("The server key is not valid.");
        } else {
            try {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                reply = respond(path.substring(path.lastIndexOf('/') + 1), body, exchange.getRequestHeaders().getFirst("Host"));
                if (reply == null) { status = 404; reply = error("Unknown endpoint."); }
                else if (reply.has("error")) status = 409;
            } catch (RuntimeException ex) {
                status = 400;
                reply = error("The request is not a JSON object.");
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JsonObject respond(String endpoint, JsonObject body, String host) {
        JsonObject reply = new JsonObject();
        if ("info".equals(endpoint) || "catalog".equals(endpoint)) {
            JsonObject store = data.getAsJsonObject("store").deepCopy();
            store.addProperty("url", "http://" + host + "/shopfront/" + store.get("slug").getAsString());
            reply.add("store", store);
            reply.add("server", data.get("server"));
            if ("catalog".equals(endpoint)) {
                reply.add("available", data.get("available"));
                reply.add("packages", data.get("packages"));
            }
        } else if ("heartbeat".equals(endpoint)) {
            reply.add("nextCheckSeconds", data.get("nextCheckSeconds"));
        } else if ("lease".equals(endpoint)) {
            long now = System.currentTimeMillis();
            JsonArray commands = new JsonArray();
            for (JsonElement value : data.getAsJsonArray("commands")) {
                JsonObject command = value.getAsJsonObject().deepCopy();
                String id = command.get("id").getAsString();
                if (outcomes.containsKey(id) || (expiries.containsKey(id) && expiries.get(id) > now)) continue;
                leases.put(id, UUID.randomUUID().toString().replace("-", ""));
                expiries.put(id, now + data.get("leaseSeconds").getAsLong() * 1000L);
                command.addProperty("leaseId", leases.get(id));
                command.addProperty("leaseExpiresAt", expiries.get(id));
                commands.add(command);
            }
            reply.add("commands", commands);
            reply.add("nextCheckSeconds", data.get("nextCheckSeconds"));
        } else if ("ack".equals(endpoint)) {
            String id = body.get("id").getAsString();
            if (!body.get("leaseId").getAsString().equals(leases.get(id))) return error("Unknown command or not its current lease.");
            outcomes.put(id, body.get("outcome").getAsString());
            System.out.println("Acknowledged " + id + ": " + outcomes.get(id) + " (" + body.get("message").getAsString() + ")");
            reply.addProperty("ok", true);
        } else {
            return null;
        }
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply;
    }
}
