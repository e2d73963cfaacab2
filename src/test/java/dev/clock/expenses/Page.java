/*
 * Stands in for the web page inside MainActivity. It builds the activity under Robolectric, posts
 * JSON into its WebView through ShadowWebViewCompat from the local origin, and reads back the
 * replies collected by the same shadow. Each send drains the main looper, so replies from work
 * finished there are present right after; await keeps draining and polling for work that completes
 * later. connect fills accountId and ledgerId, which http bodies and ledger messages rely on.
 */
package dev.clock.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import dev.clock.expenses.host.Backend;
import dev.clock.expenses.host.ShadowWebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the page side of MainActivity, as Chromium would run it. */
final class Page {
    /**
     * Kept so connect can hand the sign-in redirect to the running activity as a new intent.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    /**
     * Null until connect reads them from /api/status.
     */
    String accountId;
    String ledgerId;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = ShadowWebViewCompat.webView(activity);
    }

    /** Launches the app and sends native.ready. */
    static Page open() throws Exception {
        // setup() drives the activity to resumed, so its WebView exists before the handshake
        // message arrives.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        page.send("{\"type\":\"native.ready\",\"id\":\"ready\"}");
        return page;
    }

    void send(String json) {
        // The final true is the flag the handshake test shows must be set for the activity to
        // answer at all.
        ShadowWebViewCompat.deliver(web, json, MainActivity.LOCAL_ORIGIN, true);
        idle();
    }

    void send(JSONObject json) { send(json.toString()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    List<JSONObject> replies() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Parses every message posted since the activity started, oldest first; nothing is
        // consumed, so earlier replies stay visible.
        for (String message : ShadowWebViewCompat.replies(web).messages) list.add(new JSONObject(message));
        return list;
    }

    /** The last reply of that type, or null. */
    JSONObject last(String type) throws Exception {
        JSONObject found = null;
        // Overwrites on each match, so the latest reply of that type wins.
        for (JSONObject reply : replies()) if (type.equals(reply.optString("type"))) found = reply;
        return found;
    }

    /** Waits up to ten seconds for a reply of that type with that id ("" for any). */
    JSONObject await(String type, String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            for (JSONObject reply : replies()) {
                // Returns the first match in arrival order, so reusing an id across requests would
                // return the older reply.
                if (type.equals(reply.optString("type")) && (id.isEmpty() || id.equals(reply.optString("id")))) return reply;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " in " + replies());
    }

    JSONObject http(String id, String method, String path, String body) throws Exception {
        JSONObject msg = new JSONObject().put("type", "native.http").put("id", id).put("method", method).put("path", path);
        // Headers are added only with a body, and carry the account id, which is null before
        // connect.
        if (body != null) msg.put("body", body).put("headers", new JSONObject().put("X-Ledger-Account", accountId));
        send(msg);
        return await("native.httpResult", id);
    }

    /** Signs in through the browser and the stand-in sign-in page, then proves and sends the ledger scope. */
    Page connect() throws Exception {
        send("{\"type\":\"native.login\",\"id\":\"login\",\"purpose\":\"connect\"}");
        // Login starts an external browser intent. Backend.signIn turns its URL into the redirect
        // the app expects back.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String redirect = Backend.signIn(browser.getDataString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // Any id is accepted, since the auth change is not a reply to a request id.
        await("native.authChanged", "");
        JSONObject status = new JSONObject(http("status", "GET", "/api/status", null).getString("body"));
        accountId = status.getString("accountId");
        ledgerId = status.getJSONObject("binding").getString("ledgerId");
        // ledger.scope carries no id and is not awaited; later ledger requests depend on it having
        // been sent.
        send(new JSONObject().put("type", "ledger.scope").put("version", 1).put("state", "ready")
                .put("accountId", accountId).put("ledgerId", ledgerId).put("label", "가계부"));
        return this;
    }

    JSONObject ledger(String type) throws Exception {
        // The id is the type with dots turned into dashes, so "a.b" gets id "a-b".
        return new JSONObject().put("type", type).put("version", 1).put("id", type.replace('.', '-'))
                .put("accountId", accountId).put("ledgerId", ledgerId);
    }
}
