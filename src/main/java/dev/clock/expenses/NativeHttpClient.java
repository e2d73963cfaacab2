/*
 * Sends allow-listed JSON calls to the backend origin over HttpURLConnection and ties each
 * response to the session snapshot taken when the call began. request validates the command
 * through NativeHttpPolicy, checks the snapshot and header names, and runs exchange. Inside
 * control.commit, accept then decides whether the response invalidates the session or refreshes
 * the cached status. token posts a code and verifier with no Authorization header. Each stage
 * calls control.check, so a cancelled or expired NativeNetwork.Request ends the flow with Stopped.
 */
package dev.clock.expenses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * allow-list/302 차단/응답 상한/세션 계약만 담당. UI 상태는 다루지 않는다.
 */
public final class NativeHttpClient {
    private static final String ORIGIN = NativeHttpPolicy.ORIGIN;
    private static final int MAX_BYTES = NativeHttpPolicy.MAX_BYTES;
    private final NativeSessionStore sessions;
    private final Connections connections;

    /**
     * invalidated holds the snapshot returned by invalidateIfCurrent when accept ends the session;
     * the two-argument form leaves it null.
     */
    public final record Result(int status, String body, NativeSessionStore.Snapshot invalidated) {
        public Result(int status, String body) { this(status, body, null); }
    }

    /**
     * The public constructor opens real URLs through this hook; the package constructor lets a
     * caller supply its own connections.
     */
    interface Connections { HttpURLConnection open(String url) throws Exception; }

    public NativeHttpClient(NativeSessionStore sessions) {
        this(sessions, url -> (HttpURLConnection) new URL(url).openConnection());
    }

    NativeHttpClient(NativeSessionStore sessions, Connections connections) {
        this.sessions = sessions;
        this.connections = connections;
    }

    /**
     * The keys are copied into a list before the loops below use them, and a fresh iterator is
     * taken on each call.
     */
    private static List<String> headerNames(JSONObject headers) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = headers.keys(); keys.hasNext();) names.add(keys.next());
        return names;
    }

    public Result request(JSONObject command) throws Exception {
        // The deadline uses nanoTime milliseconds, so a wall-clock change does not move it; the
        // budget is NativeNetwork.DEADLINE_MS.
        return request(command, sessions.snapshot(), new NativeNetwork.Request(() -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()), NativeNetwork.DEADLINE_MS));
    }

    Result request(JSONObject command, NativeSessionStore.Snapshot snapshot, NativeNetwork.Request control) throws Exception {
        control.check();
        String path = command.getString("path");
        String method = command.optString("method", "GET");
        // A JSON null body and a missing body both become Java null, which exchange turns into
        // "{}" for POST.
        String body = command.isNull("body") ? null : command.optString("body", null);
        // validate throws IllegalArgumentException for anything off the allow-list, before any
        // session state is read.
        String url = NativeHttpPolicy.validate(path, method, body);
        // If the account changed after the snapshot was taken, this returns 409 without touching
        // the network.
        if (!sessions.current(snapshot))
            return new Result(409, "{\"error\":\"account_mismatch\",\"message\":\"계정 변경 · 다시 확인\"}");
        // 토큰이 없으면 서버에 묻지 않고 세션 필요 상태를 돌려준다.
        if ("/api/status".equals(path) && snapshot.token().isEmpty())
            return new Result(200, "{\"configured\":true,\"state\":\"session_required\"}");
        JSONObject headers = command.optJSONObject("headers");
        // Only these three names pass, compared case-insensitively; any other name throws before a
        // connection is opened.
        if (headers != null) for (String name : headerNames(headers)) {
            if (!"X-Ledger-Account".equalsIgnoreCase(name) && !"X-Ledger-CSRF".equalsIgnoreCase(name) && !"Content-Type".equalsIgnoreCase(name))
                throw new IllegalArgumentException("허용하지 않은 헤더");
        }
        String expected = "";
        // expected stays empty when the header is absent, which skips the account comparison
        // below; if several keys match case-insensitively, the last one iterated wins.
        if (headers != null) for (String name : headerNames(headers)) {
            if ("X-Ledger-Account".equalsIgnoreCase(name)) expected = headers.optString(name);
        }
        // For example, an X-Ledger-Account of "b" with snapshot.accountId() "a" yields 409 and no
        // request is sent.
        if (!expected.isEmpty() && !expected.equals(snapshot.accountId()))
            return new Result(409, "{\"error\":\"account_mismatch\",\"message\":\"계정 변경 · 다시 확인\"}");
        Result raw;
        try {
            // Stopped extends IOException, so control.check rethrows it first. Otherwise a failed
            // /api/status call falls back to the status cached for this snapshot, and any other
            // failure propagates.
            raw = exchange(url, method, body, headers, snapshot.token(), control);
        } catch (IOException failure) {
            control.check();
            if ("/api/status".equals(path)) {
                JSONObject cached = sessions.cachedStatus(snapshot);
                if (cached != null) return new Result(200, cached.toString());
            }
            throw failure;
        }
        // commit rechecks the request under its lock, so accept runs only if the call was neither
        // cancelled nor expired, and a concurrent cancel waits until accept returns.
        return control.commit(ignored -> accept(path, snapshot, raw));
    }

    private Result accept(String path, NativeSessionStore.Snapshot snapshot, Result raw) throws Exception {
        // This is checked again because the account may have changed while the request was in
        // flight.
        if (!sessions.current(snapshot))
            return new Result(409, "{\"error\":\"account_mismatch\",\"message\":\"계정 변경 · 다시 확인\"}");
        String error = "";
        // A body that is not JSON leaves error empty, and authFailure rejects the empty string.
        try { error = new JSONObject(raw.body()).optString("error"); } catch (JSONException ignored) {}
        // Logout counts only on a 2xx reply from the logout or disconnect path.
        boolean logout = raw.status() >= 200 && raw.status() < 300 && ("/api/auth/logout".equals(path) || "/api/auth/disconnect".equals(path));
        // A 401 always counts as an auth failure; a 403 counts only when its error code is in the
        // authFailure set.
        boolean auth = raw.status() == 401 || (raw.status() == 403 && authFailure(error));
        // 토큰이 있는데 서버가 연결 상태가 아니라고 답하면 세션을 무효화한다.
        boolean statusStale = "/api/status".equals(path) && raw.status() == 200 && !snapshot.token().isEmpty()
                && !"connected".equals(new JSONObject(raw.body()).optString("state"));
        if (logout || auth || statusStale) {
            // The flag is true for logout or 401 and false for a 403 or a stale status. The
            // returned snapshot travels back to the caller in the Result.
            NativeSessionStore.Snapshot invalidated = sessions.invalidateIfCurrent(snapshot, logout || raw.status() == 401);
            return new Result(raw.status(), raw.body(), invalidated);
        }
        // Only a 200 status that did not trigger invalidation is cached, and this cache feeds the
        // offline fallback in request.
        if (raw.status() == 200 && "/api/status".equals(path))
            sessions.rememberStatus(new JSONObject(raw.body()), snapshot);
        return raw;
    }

    static boolean authFailure(String error) {
        return Set.of("session_required", "reauth_required", "scope_required", "offline_permission_required", "account_mismatch", "account_changed", "disconnected", "revoking").contains(error);
    }

    public Result token(String code, String verifier) throws Exception {
        return token(code, verifier, new NativeNetwork.Request(() -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()), NativeNetwork.DEADLINE_MS));
    }

    Result token(String code, String verifier, NativeNetwork.Request control) throws Exception {
        // This call bypasses validate, sends no extra headers, and uses an empty token, so no
        // Authorization header is set.
        return exchange(ORIGIN + "/api/native/token", "POST", new JSONObject().put("code", code).put("verifier", verifier).toString(), null, "", control);
    }

    private Result exchange(String url, String method, String body, JSONObject headers, String token, NativeNetwork.Request control) throws Exception {
        control.check();
        HttpURLConnection connection = connections.open(url);
        try {
            // Registering disconnect lets cancel on another thread abort blocking I/O; the finally
            // block detaches it before closing the connection.
            control.attach(connection::disconnect);
            // With redirects off, a 3xx surfaces as the status code and is turned into a 502
            // below.
            connection.setInstanceFollowRedirects(false);
            // Timeouts are capped by the remaining budget. With 20,000 ms left, connect gets
            // 15,000 and read gets 20,000; with 5,000 left, both get 5,000. The result is never 0,
            // which HttpURLConnection would treat as infinite.
            connection.setConnectTimeout(control.timeout(15000));
            connection.setReadTimeout(control.timeout(35000));
            connection.setRequestMethod(method);
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Accept", "application/json");
            // 민감 응답을 Android 임시 저장소에 남기지 않는다. 스트림/연결은 아래 try가 항상 닫는다.
            connection.setRequestProperty("Cache-Control", "no-store");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (headers != null) for (String name : headerNames(headers)) {
                String value = headers.getString(name);
                // A value longer than 4096 characters or containing CR or LF is rejected, so it
                // cannot split into extra header lines.
                if (value.length() > 4096 || value.contains("\r") || value.contains("\n")) throw new IllegalArgumentException("헤더 확인 필요");
                // A caller's Content-Type is not forwarded; POST sets its own value below.
                if (!"Content-Type".equalsIgnoreCase(name)) connection.setRequestProperty(name, value);
            }
            if ("POST".equals(method)) {
                // Fixed-length streaming sends an exact Content-Length for the already-measured
                // bytes.
                byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("요청 크기 확인 필요");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                // The check before write keeps a cancelled request from sending its payload.
                try (OutputStream output = connection.getOutputStream()) { control.check(); output.write(bytes); }
            }
            // The read timeout is derived again because the upload used part of the budget.
            connection.setReadTimeout(control.timeout(35000));
            int status = connection.getResponseCode();
            control.check();
            if (status >= 300 && status < 400)
                return new Result(502, "{\"error\":\"invalid_response\",\"message\":\"서버 이동 요청 차단\"}");
            // The declared length is -1 when unknown, which passes here, so the per-read limit in
            // the loop still applies.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IllegalStateException("응답 크기 확인 필요");
            // A status of 400 or above reads the error stream, which may be null; that case yields
            // "{}".
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) return new Result(status, "{}");
            try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while (true) {
                    // The timeout is reset before each read so a slow stream cannot outlive the
                    // deadline; the check after the read catches expiry.
                    connection.setReadTimeout(control.timeout(35000));
                    read = input.read(buffer);
                    control.check();
                    if (read == -1) break;
                    // For example, with 11,530,000 bytes already buffered and 8,192 more read, the
                    // total of 11,538,192 exceeds 11,534,336 and the call throws.
                    if (output.size() + read > MAX_BYTES) throw new IllegalStateException("응답 크기 확인 필요");
                    output.write(buffer, 0, read);
                }
                return new Result(status, output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Detaching first stops a late cancel from calling disconnect on a connection that is
            // already closing.
            control.detach();
            connection.disconnect();
        }
    }
}
