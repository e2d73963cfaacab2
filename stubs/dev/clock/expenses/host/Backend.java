// Stands in for the app's backend (NativeHttpPolicy.ORIGIN) and its Google sign-in page: a local server, state in memory.
package dev.clock.expenses.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    public static final String PROPERTY = "dev.clock.expenses.origin";
    /** The account the next sign-in chooses, as a user would on the sign-in page. */
    public static volatile String account = "user1";

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> CODES = new HashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final List<JSONObject> INGESTED = new ArrayList<>();
    private static final Map<String, List<JSONObject>> LEDGERS = new HashMap<>();
    private static HttpServer server;
    private static int port;

    private Backend() {}

    /** Starts the server once (again on the same port after stop) and points ORIGIN at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            port = server.getAddress().getPort();
            server.createContext("/", Backend::handle);
            server.start();
        }
        String origin = "http://127.0.0.1:" + port;
        System.setProperty(PROPERTY, origin);
        return origin;
    }

    /** Stops the server; its state stays for the next start. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Opens a sign-in URL the app gave the browser (any host; path and query are kept) on this
     * server and returns the redirect it answers, or null.
     */
    public static String signIn(String url) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
        } finally {
            connection.disconnect();
        }
    }

    public static String ledgerId(String accountId) { return "ledger-" + accountId; }

    /** Every notification item the ingest endpoint received, oldest first. */
    public static List<JSONObject> ingested() {
        synchronized (LOCK) { return new ArrayList<>(INGESTED); }
    }

    /** The ledger entries saved for an account, oldest first. */
    public static List<JSONObject> entries(String accountId) {
        synchronized (LOCK) { return new ArrayList<>(LEDGERS.getOrDefault(accountId, List.of())); }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject out = new JSONObject();
        String body;
        int status;
        try {
            try {
                synchronized (LOCK) {
                    status = answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), out);
                }
                body = out.toString();
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":\"bad_request\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } finally {
            exchange.close();
        }
    }

    private static int answer(HttpExchange exchange, String in, JSONObject out) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /auth/native")) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String challenge = query.getOrDefault("challenge", ""), state = query.getOrDefault("state", "");
            if (!challenge.matches("[A-Za-z0-9_-]{43}") || !state.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
            // The code is issued at once for whatever the account field holds and no page is
            // shown, unlike a real Google sign-in page, which waits for the user to choose an
            // account before it redirects.
            String code = random();
            CODES.put(code, new String[] {challenge, account});
            exchange.getResponseHeaders().set("Location", "devclockexpenses://auth?code=" + code + "&state=" + state);
            return 302;
        }
        if (route.equals("POST /api/native/token")) {
            JSONObject request = new JSONObject(in);
            String[] grant = CODES.remove(request.optString("code"));
            if (grant == null || !grant[0].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                    .getInstance("SHA-256").digest(request.optString("verifier").getBytes(StandardCharsets.US_ASCII))))) {
                out.put("error", "invalid_grant");
                return 400;
            }
            String token = random();
            TOKENS.put(token, grant[1]);
            // The email is built from the account id with a fixed example.com domain, where a real
            // Google sign-in would supply the address of the chosen Google account.
            out.put("token", token).put("accountId", grant[1]).put("email", grant[1] + "@example.com");
            return 200;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String who = TOKENS.get(token);
        if (who == null) {
            out.put("error", "session_required");
            return 401;
        }
        switch (route) {
            case "GET /api/status":
                out.put("configured", true).put("state", "connected").put("accountId", who)
                        .put("binding", new JSONObject().put("ledgerId", ledgerId(who)).put("fileId", "file-" + who));
                return 200;
            case "POST /api/auth/logout":
            case "POST /api/auth/disconnect":
                TOKENS.remove(token);
                out.put("ok", true);
                return 200;
            case "POST /api/notifications/ingest": {
                JSONArray items = new JSONObject(in).getJSONArray("items"), receipts = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    INGESTED.add(item);
                    if (item.opt("id") instanceof String && item.optInt("version") > 0) {
                        receipts.put(new JSONObject().put("id", item.getString("id")).put("version", item.getInt("version")));
                    }
                }
                out.put("receipts", receipts);
                return 200;
            }
            case "GET /api/drive/current":
                out.put("entries", new JSONArray(LEDGERS.getOrDefault(who, List.of())));
                return 200;
            case "POST /api/drive/save": {
                JSONArray entries = new JSONObject(in).getJSONArray("entries");
                List<JSONObject> ledger = LEDGERS.computeIfAbsent(who, k -> new ArrayList<>());
                Set<String> ids = new HashSet<>();
                for (JSONObject entry : ledger) ids.add(entry.getString("id"));
                for (int i = 0; i < entries.length(); i++) {
                    if (!ids.add(entries.getJSONObject(i).getString("id"))) {
                        out.put("error", "conflict").put("message", "이미 저장된 내역");
                        return 409;
                    }
                }
                for (int i = 0; i < entries.length(); i++) ledger.add(entries.getJSONObject(i));
                out.put("saved", entries.length());
                return 200;
            }
            default:
                out.put("error", "not_found");
                return 404;
        }
    }

    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
