/*
 * Parses the catalog response into checked, immutable fields and builds checkout links from them.
 * The constructor reads the store and server objects, then checks the slug and that the public
 * store URL exactly matches the address derived from the API origin and slug. It then parses up to
 * 500 packages. Any missing or malformed field, including JSON type errors, becomes an
 * IOException. Every string passes through plain, which strips colour codes and control characters
 * and caps its length.
 */
package com.caltato.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;

/** Validated immutable store catalogue data. */
final class StoreCatalog {
    static final class Product {
        final String id, name, category, description, icon; final int price;
        Product(JsonObject p) throws IOException { id = identity(p, "id"); name = text(p, "name", 80); category = text(p, "category", 40); description = text(p, "description", 160); icon = text(p, "icon", 20);
            // Prices must be whole numbers from 0 to 10,000,000; 12.5 fails because its double
            // value differs from its long value.
            try { long value = p.get("price").getAsLong(); if (value < 0 || value > 10_000_000L || p.get("price").getAsDouble() != value) throw new IOException("Invalid package price."); price = (int) value; } catch (RuntimeException ex) { throw new IOException("Invalid package price."); } }
    }
    final String storeId, serverId, name, serverName, url, checkout; final boolean available; final List<Product> products;
    StoreCatalog(JsonObject body, String apiOrigin) throws IOException {
        try { JsonObject store = body.getAsJsonObject("store"), server = body.getAsJsonObject("server"); storeId = identity(store, "id"); serverId = identity(server, "id"); name = text(store, "name", 60); serverName = text(server, "name", 60); url = text(store, "url", 300);
            URI origin = URI.create(apiOrigin), link = URI.create(url); String slug = text(store, "slug", 64);
            // Slugs are lowercase letters and digits in hyphen-joined groups, 3 to 40 characters
            // long: my-shop passes, while my--shop and -shop fail.
            if (!slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*") || slug.length() < 3 || slug.length() > 40) throw new IOException("Unexpected shop name.");
            // Hosted platform stores live on their own subdomain; other origins serve them under /shopfront/.
            String api = origin.toString(); boolean platform = api.equals("https://shop-platform.example") || api.equals("https://shop-mirror.example") || api.equals("https://shop-sandbox.example");
            // On one of the three fixed platform origins, slug abc must be the https abc subdomain
            // with a trailing slash. Anywhere else it must be the API origin plus /shopfront/abc
            // with no trailing slash.
            String expected = platform ? "https://" + slug + ".shop-platform.example/" : api + "/shopfront/" + slug; if (!link.toString().equals(expected)) throw new IOException("Unexpected public store address.");
            // A missing available field counts as available.
            checkout = (platform ? "https://shop-platform.example" : api) + "/checkout/shop/" + slug; available = !body.has("available") || body.get("available").getAsBoolean();
            // The 500-package limit is checked before any package is parsed.
            List<Product> list = new ArrayList<Product>(); if (body.has("packages")) { if (body.getAsJsonArray("packages").size() > 500) throw new IOException("Catalog exceeds its limit."); for (JsonElement value : body.getAsJsonArray("packages")) list.add(new Product(value.getAsJsonObject())); }
            products = Collections.unmodifiableList(list);
        } catch (RuntimeException ex) { throw new IOException("The store catalog is invalid."); }
    }
    /**
     * Store links carry only the player; package links use the checkout base and add the package
     * id. Player Steve with package vip gives checkout?player=Steve&package=vip.
     */
    String checkoutUrl(String player, Product product) { try { return (product == null ? url : checkout) + "?player=" + URLEncoder.encode(player, "UTF-8") + (product == null ? "" : "&package=" + URLEncoder.encode(product.id, "UTF-8")); } catch (UnsupportedEncodingException impossible) { throw new IllegalStateException("UTF-8 is unavailable."); } }
    /**
     * Identities are limited to letters, digits, underscore and hyphen after cleaning, so an empty
     * value fails.
     */
    static String identity(JsonObject o, String key) throws IOException { String s = text(o, key, 128); if (!s.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("Invalid store identity."); return s; }
    /**
     * Absent, JSON null or missing-object values all fail alike.
     */
    static String text(JsonObject o, String key, int max) throws IOException { if (o == null || !o.has(key) || o.get(key).isJsonNull()) throw new IOException("Missing catalog field."); return plain(o.get(key).getAsString(), max); }
    /**
     * Replaces control, format and line-separator characters with spaces before trimming, then
     * cuts to max characters.
     */
    static String plain(String value, int max) { String s = ChatColor.stripColor(value == null ? "" : value).replaceAll("[\\p{Cntrl}\\p{Cf}\\u2028\\u2029]", " ").trim(); return s.length() > max ? s.substring(0, max) : s; }
}
