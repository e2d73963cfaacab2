/*
 * Exercises NativeHttpClient with a real NativeSessionStore under Robolectric, replacing the
 * connection factory per test so replies come from in-memory fake connections or from the Backend
 * host. Every connection the client opens passes through a wrapper that records its URL in opened
 * and then calls whatever open holds at that moment. A test can therefore change replies midway
 * and check whether the network was touched at all. The session state set through sessions is what
 * the client reads when it adds credentials, checks the bound account and invalidates after auth
 * failures.
 */
package dev.clock.expenses;

import static dev.clock.expenses.NativeHttpPolicy.MAX_BYTES;
import static dev.clock.expenses.NativeHttpPolicy.ORIGIN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import dev.clock.expenses.host.Backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeHttpClientTest {
    /**
     * Twenty characters, because NativeSessionStoreTest shows authenticated refusing a
     * 19-character token.
     */
    private static final String TOKEN = "t".repeat(20);
    private final List<String> opened = new ArrayList<>();
    /**
     * Reassigned by tests and read afresh on each open, because the wrapper built in setUp calls
     * through this field instead of keeping its value.
     */
    private NativeHttpClient.Connections open = url -> (HttpURLConnection) new URL(url).openConnection();
    private NativeSessionStore sessions;
    private NativeHttpClient client;

    @Before public void setUp() {
        sessions = new NativeSessionStore(RuntimeEnvironment.getApplication());
        client = new NativeHttpClient(sessions, url -> { opened.add(url); return open.open(url); });
    }

    /**
     * The length is given apart from the body, so a test can declare a size the bytes don't match;
     * -1 means no declared length. The error stream returns the same body, so a non-2xx reply
     * reads the same whichever stream the client uses.
     */
    private static HttpURLConnection fake(int code, long length, byte[] body) throws Exception {
        return new HttpURLConnection(new URL(ORIGIN)) {
            @Override public int getResponseCode() { return code; }
            @Override public long getContentLengthLong() { return length; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            @Override public InputStream getErrorStream() { return getInputStream(); }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }

    private void reply(int code, String body) { open = url -> fake(code, -1, body.getBytes(UTF_8)); }

    /**
     * putOpt skips a null headers object, so the request then carries no headers key.
     */
    private NativeHttpClient.Result call(String method, String path, JSONObject headers) throws Exception {
        return client.request(new JSONObject().put("method", method).put("path", path).putOpt("headers", headers));
    }

    private NativeHttpClient.Result files() throws Exception { return call("GET", "/api/drive/files", null); }

    /**
     * Runs the whole sign-in: begin an attempt, let Backend answer with a redirect, exchange its
     * code with the verifier consumed by state, then store the token, account and email. open must
     * reach real connections, since the exchange goes through the client.
     */
    private String signIn() throws Exception {
        var attempt = sessions.begin();
        String redirect = Backend.signIn(ORIGIN + "/auth/native?challenge=" + attempt.challenge() + "&state=" + attempt.state() + "&purpose=connect");
        // The regex keeps the text after code= up to the next &; for ...?code=abc&state=s it
        // yields abc.
        var result = client.token(redirect.replaceAll(".*code=([^&]+).*", "$1"), sessions.consume(attempt.state()));
        assertEquals(200, result.status());
        JSONObject body = new JSONObject(result.body());
        sessions.authenticated(body.getString("token"), body.getString("accountId"), body.getString("email"));
        return body.getString("accountId");
    }

    @Test public void forwardsOnlyAllowedHeaders() throws Exception {
        sessions.authenticated(TOKEN, "user1", "");
        HttpURLConnection connection = fake(200, -1, "{}".getBytes(UTF_8));
        open = url -> connection;
        // An unlisted header name is refused outright rather than dropped.
        assertThrows(IllegalArgumentException.class, () -> call("GET", "/api/drive/files", new JSONObject().put("X-Other", "1")));
        // A CR LF in a value is refused, so a value cannot add a second header line.
        assertThrows(IllegalArgumentException.class, () -> call("GET", "/api/drive/files", new JSONObject().put("X-Ledger-CSRF", "a\r\nX-Other: 1")));
        // The account matches the session, so the request is sent; Authorization comes from the
        // session, and the Content-Type given here is accepted but never set.
        assertEquals(200, call("GET", "/api/drive/files", new JSONObject().put("X-Ledger-Account", "user1")
                .put("X-Ledger-CSRF", "c").put("Content-Type", "text/plain")).status());
        assertEquals("user1", connection.getRequestProperty("X-Ledger-Account"));
        assertEquals("c", connection.getRequestProperty("X-Ledger-CSRF"));
        assertEquals("Bearer " + TOKEN, connection.getRequestProperty("Authorization"));
        assertNull(connection.getRequestProperty("Content-Type"));
    }

    @Test public void answersWithoutTheServerWhenTheSessionDoesNotFit() throws Exception {
        assertEquals("session_required", new JSONObject(call("GET", "/api/status", null).body()).getString("state"));
        sessions.authenticated(TOKEN, "user1", "");
        // Header names match regardless of case, and an account header naming someone else yields
        // 409 without sending.
        assertEquals(409, call("GET", "/api/drive/files", new JSONObject().put("x-ledger-account", "user2")).status());
        var snapshot = sessions.snapshot();
        sessions.clearBinding();
        // A snapshot taken before clearBinding is no longer current, so a request made with it is
        // answered 409 locally.
        assertEquals(409, client.request(new JSONObject().put("path", "/api/drive/files"), snapshot, new NativeNetwork.Request(() -> 0, 1000)).status());
        assertTrue(opened.isEmpty());
        // The binding changes while this request is out; the 401 reply is reported as 409, and the
        // token survives because its snapshot is stale.
        open = url -> { sessions.clearBinding(); return fake(401, -1, "{}".getBytes(UTF_8)); };
        assertEquals(409, files().status());
        assertEquals(TOKEN, sessions.snapshot().token());
    }

    @Test public void refusesRedirectsAndOversizedReplies() throws Exception {
        reply(302, "");
        // A redirect is not followed but reported as 502.
        assertEquals(502, files().status());
        byte[] big = new byte[MAX_BYTES + 1];
        Arrays.fill(big, (byte) 'a');
        // A declared length over MAX_BYTES is refused even though the body is empty; with no
        // declared length, an oversized body is refused while reading.
        open = url -> fake(200, MAX_BYTES + 1L, new byte[0]);
        assertThrows(IllegalStateException.class, this::files);
        open = url -> fake(200, -1, big);
        assertThrows(IllegalStateException.class, this::files);
        // Exactly MAX_BYTES passes, so the limit is inclusive.
        open = url -> fake(200, MAX_BYTES, Arrays.copyOf(big, MAX_BYTES));
        assertEquals(MAX_BYTES, files().body().length());
    }

    @Test public void authFailuresAndLogoutInvalidateTheSession() throws Exception {
        sessions.authenticated(TOKEN, "user1", "");
        // This 401 ends the session, and invalidated() carries an empty token.
        var result = files();
        assertEquals(401, result.status());
        assertEquals("", result.invalidated().token());
        sessions.authenticated(TOKEN, "user1", "");
        // A scope_required 403, like a reauth_required status, invalidates but keeps the token in
        // the returned snapshot.
        reply(403, "{\"error\":\"scope_required\"}");
        assertEquals(TOKEN, files().invalidated().token());
        reply(200, "{\"state\":\"reauth_required\"}");
        assertEquals(TOKEN, call("GET", "/api/status", null).invalidated().token());
        var snapshot = sessions.snapshot();
        // Any other 403 leaves the session alone: invalidated() is null and the earlier snapshot
        // stays current.
        reply(403, "{\"error\":\"forbidden\"}");
        assertNull(files().invalidated());
        assertTrue(sessions.current(snapshot));
        open = url -> (HttpURLConnection) new URL(url).openConnection();
        signIn();
        assertEquals("", call("POST", "/api/auth/logout", null).invalidated().token());
    }

    @Test public void signedInStatusIsServedFromCacheWhenOffline() throws Exception {
        String account = signIn();
        // The first URL opened is the token exchange, so sign-in uses the same connection factory.
        assertEquals(ORIGIN + "/api/native/token", opened.get(0));
        assertEquals("connected", new JSONObject(call("GET", "/api/status", null).body()).getString("state"));
        assertTrue(sessions.provesScope(account, Backend.ledgerId(account)));
        // From here every open fails: status falls back to the cached reply flagged offline, while
        // other paths pass the IOException on.
        open = url -> { throw new IOException(); };
        JSONObject offline = new JSONObject(call("GET", "/api/status", null).body());
        assertEquals(account, offline.getString("accountId"));
        assertTrue(offline.getBoolean("offline"));
        assertThrows(IOException.class, this::files);
    }
}
