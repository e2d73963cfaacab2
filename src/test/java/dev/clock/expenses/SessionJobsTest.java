/*
 * Covers the native session through a Page that has signed in. The first test checks that the
 * session is stored in encrypted form, and that a sign-in return whose state does not match is
 * rejected. The second sends native.http requests through the app's proxy and checks four things:
 * path policy, cancellation, the offline answer while Backend is stopped, and how the app reacts
 * when the server or the page ends the session.
 */
package dev.clock.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import dev.clock.expenses.host.Backend;
import dev.clock.expenses.host.ShadowWebViewCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Test
    public void signInStoresEncryptedSessionAndRejectsWrongState() throws Exception {
        Page page = Page.open().connect();
        assertEquals("Google 연결 완료", page.last("native.authChanged").getString("message"));
        assertTrue(new NativeSessionStore(page.activity).provesScope(page.accountId, page.ledgerId));
        // The raw bytes are decoded as ISO-8859-1, which maps each byte to one character, so an
        // account id stored in plain text would be found.
        byte[] stored = Files.readAllBytes(new File(page.activity.getNoBackupFilesDir(), "native-session-v1.enc").toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(page.accountId));

        // A reconnect login opens Chrome on /auth/native with a challenge and a state of 43
        // base64url characters each, which is 32 bytes without padding.
        page.send("{\"type\":\"native.login\",\"id\":\"again\",\"purpose\":\"reconnect\"}");
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        Uri uri = browser.getData();
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals("/auth/native", uri.getPath());
        assertTrue(uri.getQueryParameter("challenge").matches("[A-Za-z0-9_-]{43}"));
        assertTrue(uri.getQueryParameter("state").matches("[A-Za-z0-9_-]{43}"));
        assertEquals("reconnect", uri.getQueryParameter("purpose"));
        assertEquals("again", page.last("native.loginStarted").getString("id"));
        // The returned state ("s" × 43) is not the one the login issued, so the app reports a
        // failed sign-in check.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("devclockexpenses://auth?code=" + "c".repeat(30) + "&state=" + "s".repeat(43))));
        Page.idle();
        assertEquals("로그인 요청 확인 실패 · 다시 연결", page.last("native.authChanged").getString("message"));
    }

    @Test
    public void backendCallsFollowPolicyCancelCacheAndSessionRules() throws Exception {
        Page page = Page.open().connect();
        // /api/admin is outside the allowed paths, so the proxy answers with a native.error
        // instead of making the call.
        page.send(new JSONObject().put("type", "native.http").put("id", "deny").put("method", "GET").put("path", "/api/admin"));
        assertEquals("허용하지 않은 요청", page.await("native.error", "deny").getString("message"));

        // The worker waits at the session store, so the cancel surely lands before any answer.
        Field lock = NativeSessionStore.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            // The message goes straight to the WebView shadow from the local origin while the lock
            // is held, so the request "gone" cannot finish before its cancel arrives.
            ShadowWebViewCompat.deliver(page.web, "{\"type\":\"native.http\",\"id\":\"gone\",\"path\":\"/api/drive/current\"}", MainActivity.LOCAL_ORIGIN, true);
            page.send("{\"type\":\"native.http.cancel\",\"requestId\":\"gone\"}");
        }
        // A new request to the same path still answers 200, so the cancel affected only "gone".
        assertEquals(200, page.http("kept", "GET", "/api/drive/current", null).getInt("status"));
        // Waiting 300 ms and idling gives a late reply to "gone" time to appear; none may arrive.
        Thread.sleep(300);
        Page.idle();
        for (JSONObject reply : page.replies()) assertNotEquals("gone", reply.optString("id"));

        Backend.stop();
        try {
            // With the server down, /api/status still answers with a body marked offline that
            // carries the session's account id.
            JSONObject offline = new JSONObject(page.http("offline", "GET", "/api/status", null).getString("body"));
            assertTrue(offline.getBoolean("offline"));
            assertEquals(page.accountId, offline.getString("accountId"));
        } finally {
            Backend.start();
        }

        // Revokes the token directly on the server, outside the app, so the app still holds the
        // token and must learn from a 401 that it is gone.
        HttpURLConnection revoke = (HttpURLConnection) new URL(NativeHttpPolicy.ORIGIN + "/api/auth/logout").openConnection();
        revoke.setRequestMethod("POST");
        revoke.setRequestProperty("Authorization", "Bearer " + new NativeSessionStore(page.activity).snapshot().token());
        assertEquals(200, revoke.getResponseCode());
        assertEquals(401, page.http("expired", "GET", "/api/drive/current", null).getInt("status"));
        assertNotNull(page.last("native.scopeInvalidated"));
        // After the 401 the app reports the scope as invalidated and empties the stored token.
        assertEquals("", new NativeSessionStore(page.activity).snapshot().token());

        // Clears the recorded replies and reconnects so that the page's own logout runs against a
        // fresh session.
        ShadowWebViewCompat.replies(page.web).messages.clear();
        page.connect();
        assertEquals(200, page.http("logout", "POST", "/api/auth/logout", null).getInt("status"));
        assertNotNull(page.last("native.scopeInvalidated"));
        assertFalse(new NativeSessionStore(page.activity).provesScope(page.accountId, page.ledgerId));
        assertEquals("", new NativeSessionStore(page.activity).snapshot().token());
    }
}
