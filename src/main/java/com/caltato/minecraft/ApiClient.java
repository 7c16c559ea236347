/*
 * Calls the store's server API: each call posts a JSON body to <base-url>/<endpoint> with the
 * server key as a bearer token and returns the JSON object that the store answers with. The
 * constructor refuses a base URL that is not https (plain http only to this machine, and only
 * when allowed) and a key that is missing or malformed; CaltaToPlugin shows its message as the
 * status, so each one tells the server owner what to change.
 */
package com.caltato.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Client of the store's server API, bound to one base URL and one server key. */
final class ApiClient {
    /** A store answer outside 2xx; status is its HTTP status code, such as 401 or 409. */
    static final class ApiException extends IOException {
        final int status;

        ApiException(int status) {
            super("The store API answered HTTP " + status + ".");
            this.status = status;
        }
    }

    private final String baseUrl;
    private final String origin;
    private final String token;
    private final int timeoutMillis;

    ApiClient(String baseUrl, String token, int timeoutMillis, boolean allowInsecureLocalhost) {
        URI uri;
        try {
            uri = new URI(baseUrl.trim());
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("base-url in config.yml is not a valid address.");
        }
        // URI gives an IPv6 host in brackets, so ::1 arrives as [::1].
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        if (host.isEmpty() || !("https".equalsIgnoreCase(uri.getScheme())
                || ("http".equalsIgnoreCase(uri.getScheme()) && loopback && allowInsecureLocalhost))) {
            throw new IllegalArgumentException("base-url in config.yml must be an https address; plain http is allowed only to"
                    + " localhost with allow-insecure-localhost: true.");
        }
        if (token.isEmpty()) {
            throw new IllegalArgumentException("No server key is linked yet. Run caltato connect <server-key> on the server console.");
        }
        if (!token.matches("[A-Za-z0-9]{64}")) {
            throw new IllegalArgumentException("The server-token in config.yml is not a server key. Link one with caltato connect <server-key>.");
        }
        this.baseUrl = baseUrl.trim().replaceAll("/+$", "");
        this.origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        this.token = token;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * scheme://host[:port] of the base URL, without a trailing slash; StoreCatalog checks the
     * store's address against it.
     */
    String origin() {
        return origin;
    }

    /**
     * A 2xx answer must be a JSON object; any other status raises ApiException, and an unreadable
     * answer or a network failure raises IOException. Redirects are not followed, so the key only
     * ever goes to the configured address.
     */
    JsonObject post(String endpoint, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) throw new ApiException(status);
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonElement answer = JsonParser.parseReader(in);
            if (!answer.isJsonObject()) throw new IOException("The store API did not answer with a JSON object.");
            return answer.getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("The store API answer could not be read.", ex);
        }
    }
}
