/*
 * Keeps the execution journal: for each leased instruction id, its lease, its state (executing,
 * executed, failed, review, or acknowledged_ and the outcome once the store confirmed it) and a
 * message. Entries keep their first order. Every change rewrites the JSON file through a temporary
 * file that replaces it in one atomic move, so a crash leaves the old journal or the new one, never
 * half of one. A file that cannot be read or parsed is left untouched and raises IOException.
 */
package com.caltato.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Execution journal of leased commands, saved to one JSON file. */
final class Journal {
    static final class Entry {
        final String id, leaseId, state, message;
        Entry(String id, String leaseId, String state, String message) { this.id = id; this.leaseId = leaseId; this.state = state; this.message = message; }
    }

    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    Journal(File file) throws IOException {
        this.file = file;
        if (!file.exists()) return;
        try {
            // Any missing field or wrong JSON type is a RuntimeException here, and the journal is
            // refused as a whole.
            for (JsonElement value : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = value.getAsJsonObject();
                Entry entry = new Entry(o.get("id").getAsString(), o.get("leaseId").getAsString(), o.get("state").getAsString(), o.get("message").getAsString());
                entries.put(entry.id, entry);
            }
        } catch (RuntimeException ex) {
            throw new IOException("The execution journal could not be read.", ex);
        }
    }

    synchronized int size() { return entries.size(); }

    synchronized Entry get(String id) { return entries.get(id); }

    /** A known id keeps its place in the order; the new values replace the old. */
    synchronized void put(String id, String leaseId, String state, String message) throws IOException {
        entries.put(id, new Entry(id, leaseId, state, message));
        save();
    }

    synchronized void remove(String id) throws IOException {
        if (entries.remove(id) != null) save();
    }

    /** Every entry whose outcome the store has not confirmed yet, in journal order. */
    synchronized List<Entry> pending() {
        List<Entry> pending = new ArrayList<Entry>();
        for (Entry entry : entries.values()) if (!entry.state.startsWith("acknowledged_")) pending.add(entry);
        return pending;
    }

    private void save() throws IOException {
        JsonArray array = new JsonArray();
        for (Entry entry : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", entry.id);
            o.addProperty("leaseId", entry.leaseId);
            o.addProperty("state", entry.state);
            o.addProperty("message", entry.message);
            array.add(o);
        }
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            // Reaches the disk before the move, so the replaced journal is never an empty file.
            out.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
