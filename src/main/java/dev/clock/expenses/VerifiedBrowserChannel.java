/*
 * Opens a Chrome Custom Tab on one fixed web origin, checks that the app may use that origin, and
 * then exchanges versioned JSON messages with the page to sync a pending ledger queue. Control
 * runs from open() to binding the Custom Tabs service, and then to onCustomTabsServiceConnected,
 * which creates a session, starts origin validation and launches the tab. Once validation has
 * succeeded and a navigation has finished, in either order, requestChannel asks for a postMessage
 * channel. The ready callback sends a hello and waits for a ledger.scope reply, which stores the
 * scope and pushes queued items. Many boolean flags carry this progress, and resetChannel clears
 * the per-page ones on each new page.
 */
package dev.clock.expenses;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VerifiedBrowserChannel {
    public static final String ORIGIN = "https://books.example";
    /**
     * Parsed once so callbacks can compare the reported origin with equals and so validation and
     * channel requests use the same Uri.
     */
    private static final Uri ORIGIN_URI = Uri.parse(ORIGIN);

    private final Activity activity;
    private final PendingQueueRepository queue;
    private final Runnable changed;
    /**
     * Runs scope timeouts on the main looper; removeCallbacks only works with the same Runnable
     * instance, which channelTimeout keeps.
     */
    private final Handler channelHandler = new Handler(Looper.getMainLooper());
    private CustomTabsSession session;
    private String browserPackage;
    private boolean bound;
    private boolean validated;
    private boolean validationPending;
    private boolean validationRetried;
    private boolean channelRequested;
    private boolean navigationFinished;
    private boolean channelReady;
    private boolean channelRetried;
    private boolean channelFailed;
    private boolean scopeReplyReceived;
    /**
     * Incremented by every resetChannel; a pending timeout captures it and does nothing if a
     * navigation or reset happened since.
     */
    private long channelEpoch;
    /**
     * Incremented per channel request, so a timer armed for an earlier attempt cannot act on a
     * later one.
     */
    private long channelAttempt;
    private Runnable channelTimeout;
    /**
     * Blocks repeated open() calls while a bind or launch is in progress; every exit path of the
     * launch sequence clears it.
     */
    private boolean launching;
    private String status = "장부 연결 전";

    public VerifiedBrowserChannel(Activity activity, PendingQueueRepository queue, Runnable changed) {
        this.activity = activity;
        this.queue = queue;
        this.changed = changed;
    }

    public String status() { return status; }

    /**
     * Reuses an existing session by validating if still needed and relaunching; otherwise it picks
     * one of the listed Chrome channels, ignoring the default-browser preference, and binds. The
     * connection callback then finishes the launch.
     */
    public void open() {
        if (launching) return;
        launching = true;
        if (session != null) {
            resetChannel();
            validationRetried = false;
            if (!validated) validateOrigin();
            launch();
            return;
        }
        String chrome = CustomTabsClient.getPackageName(
                activity,
                Arrays.asList("com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"),
                true);
        browserPackage = chrome;
        if (chrome == null) {
            launching = false;
            update("Chrome 설치 또는 업데이트 필요");
            return;
        }
        // Recorded so close() only unbinds a service that was actually bound.
        bound = CustomTabsClient.bindCustomTabsService(activity, chrome, connection);
        if (!bound) {
            launching = false;
            update("브라우저 연결 실패 · 다시 열기");
        }
    }

    /**
     * Clears channel state first so flags from the previous page cannot let an old channel be
     * treated as ready. Building with the session links the tab to the callback, and setPackage
     * keeps the intent on the chosen browser.
     */
    private void launch() {
        resetChannel();
        CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false)
                .build();
        intent.intent.setPackage(browserPackage);
        intent.launchUrl(activity, Uri.parse(ORIGIN + "/?android=1"));
        launching = false;
        update("Chrome에서 로그인 후 개인 장부 연결");
    }

    /**
     * The answer arrives later in onRelationshipValidationResult; validationPending stops a second
     * request meanwhile, and a false return means nothing was sent, so the flag is dropped at
     * once.
     */
    private void validateOrigin() {
        if (session == null || validationPending) return;
        validationPending = true;
        if (!session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, ORIGIN_URI, null)) {
            validationPending = false;
            update("Chrome 연결 확인 필요 · 장부 다시 열기");
        }
    }

    /**
     * Permits exactly one extra validation, and only after a page finished loading; returns true
     * when it issued one so the caller can skip the failure status.
     */
    private boolean retryValidationAfterNavigation() {
        if (session == null || validated || validationPending
                || !navigationFinished || validationRetried) return false;
        validationRetried = true;
        update("앱·웹 연결 다시 확인 중");
        validateOrigin();
        return true;
    }

    /**
     * Needs both validation and a finished navigation, so it is called from both callbacks and
     * acts for whichever event comes last. The attempt counter is bumped before arming so the
     * timer captures the new attempt.
     */
    private void requestChannel() {
        if (!validated || !navigationFinished || channelRequested
                || channelFailed || session == null) return;
        channelRequested = true;
        channelAttempt += 1;
        armScopeTimeout();
        if (!session.requestPostMessageChannel(ORIGIN_URI, ORIGIN_URI, new Bundle())) {
            channelRequested = false;
            channelFailed = true;
            cancelScopeTimeout();
            update("브라우저 메시지 연결 실패 · Chrome 업데이트 확인");
        }
    }

    /**
     * Leaves validated untouched: origin validation belongs to the session and survives page
     * loads, while channel flags do not.
     */
    private void resetChannel() {
        channelEpoch += 1;
        cancelScopeTimeout();
        navigationFinished = false;
        channelReady = false;
        channelRequested = false;
        channelRetried = false;
        channelFailed = false;
        scopeReplyReceived = false;
    }

    private void cancelScopeTimeout() {
        if (channelTimeout != null) channelHandler.removeCallbacks(channelTimeout);
        channelTimeout = null;
    }

    // Retries the message channel once if the page sends no scope reply in time.
    private void armScopeTimeout() {
        cancelScopeTimeout();
        // A scope reply already received means no timer is needed.
        if (scopeReplyReceived) return;
        long epoch = channelEpoch;
        long attempt = channelAttempt;
        channelTimeout = () -> {
            // Any reset, newer attempt, scope reply, lost session or dropped request since arming
            // makes the timer a no-op.
            if (epoch != channelEpoch || attempt != channelAttempt
                    || scopeReplyReceived || session == null
                    || !validated || !navigationFinished || !channelRequested) return;
            channelTimeout = null;
            channelReady = false;
            channelRequested = false;
            if (!channelRetried) {
                channelRetried = true;
                update("웹 연결 다시 확인 중");
                requestChannel();
            } else {
                channelFailed = true;
                update("웹 연결 끊김 · 앱에서 장부 다시 열기");
            }
        };
        // Example: no reply within 5 seconds triggers one re-request; if that also times out,
        // channelFailed stops further requests until the next reset.
        channelHandler.postDelayed(channelTimeout, 5000);
    }

    /**
     * Sends nothing unless the channel is ready and the stored scope says ready. Items are
     * appended one by one, the whole payload is serialized after each append, and the item that
     * pushes it past 48,000 UTF-8 bytes is removed. Example: if the 40th item brings it to 48,100
     * bytes, 39 are sent.
     */
    public void sendQueue() {
        if (!channelReady) return;
        try {
            JSONObject scope = queue.scope();
            if (!scope.optBoolean("ready")) return;
            JSONArray items = new JSONArray();
            List<JSONObject> pending = queue.pending();
            // The payload holds the items array itself, so each later put is included when the
            // payload is serialized.
            JSONObject payload = new JSONObjectSafe("android.queue")
                    .json.put("accountId", scope.getString("accountId"))
                    .put("ledgerId", scope.getString("ledgerId"))
                    .put("items", items);
            for (JSONObject item : pending) {
                // Caps a single batch at 100 items whatever their size.
                if (items.length() >= 100) break;
                JSONObject compact = new JSONObject()
                        .put("id", item.getString("id"))
                        .put("version", item.getInt("version"))
                        .put("date", item.opt("date")).put("description", item.optString("description"))
                        .put("amount", item.opt("amount")).put("kind", item.optString("kind", "unknown"));
                // reason and attempted are added only when present, keeping the compact entries
                // small.
                if (!item.optString("reason").isEmpty()) {
                    compact.put("reason", item.optString("reason"));
                }
                if (item.optBoolean("attempted")) {
                    compact.put("attempted", true);
                }
                items.put(compact);
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                if (bytes.length > 48_000) {
                    items.remove(items.length() - 1);
                    break;
                }
            }
            send(payload);
        } catch (Exception error) {
            // A missing id or version, or a scope without account or ledger ids, ends here and
            // nothing is sent.
            update("대기열 확인 필요");
        }
    }

    private void send(JSONObject payload) {
        if (session == null || !channelReady) return;
        String text = payload.toString();
        // Repeats the size check for messages that did not come through sendQueue, such as reserve
        // replies.
        if (text.getBytes(StandardCharsets.UTF_8).length > 48_000) {
            update("대기열 나눠 확인 필요");
            return;
        }
        if (session.postMessage(text, null) != CustomTabsService.RESULT_SUCCESS) {
            update("메시지 전달 실패 · 장부 다시 열기");
        }
    }

    /**
     * status is written on the calling thread; only the listener is moved to the UI thread.
     */
    private void update(String next) {
        status = next;
        activity.runOnUiThread(changed);
    }

    /**
     * resetChannel also cancels any pending timeout; an unbind failure is ignored so cleanup
     * always reaches the field resets. A bind that close() cuts off never reports back, so
     * launching is cleared here too.
     */
    public void close() {
        resetChannel();
        if (bound) {
            try { activity.unbindService(connection); } catch (RuntimeException ignored) {}
        }
        bound = false;
        session = null;
        launching = false;
    }

    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            client.warmup(0);
            session = client.newSession(callback);
            if (session == null) {
                launching = false;
                update("브라우저 연결 준비 실패");
                return;
            }
            // A fresh session starts validation from scratch, then follows the same
            // validate-and-launch order as open().
            validated = false;
            validationPending = false;
            validationRetried = false;
            resetChannel();
            validateOrigin();
            launch();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            session = null;
            resetChannel();
            // A later session must validate again, unlike close(), which keeps validated.
            validated = false;
            validationPending = false;
            launching = false;
            update("브라우저 연결 끊김 · 다시 열기");
        }
    };

    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
            // Results for other relations or origins are ignored.
            if (relation == CustomTabsService.RELATION_USE_AS_ORIGIN && ORIGIN_URI.equals(requestedOrigin)) {
                validationPending = false;
                validated = result;
                if (!result) {
                    if (retryValidationAfterNavigation()) return;
                    update("앱·웹 연결 확인 실패 · Chrome 준비 후 장부 다시 열기");
                }
                // After a success this opens the channel if the page already finished loading;
                // after a failure it returns without acting because validated is false.
                requestChannel();
            }
        }

        @Override
        public void onNavigationEvent(int code, Bundle extras) {
            // Each new page needs its own channel, so channel state is dropped as soon as loading
            // starts.
            if (code == NAVIGATION_STARTED) resetChannel();
            if (code == NAVIGATION_FINISHED) {
                navigationFinished = true;
                if (!validated) retryValidationAfterNavigation();
                requestChannel();
            }
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
            // Ignores ready events that were not requested, are repeated, or arrive after a
            // failure or disconnect.
            if (!validated || !navigationFinished || !channelRequested
                    || channelReady || channelFailed || session == null) return;
            channelReady = true;
            send(new JSONObjectSafe("android.hello").json);
            update("장부 상태 확인 중");
            // Restarts the 5-second window, now waiting for the page's scope reply.
            armScopeTimeout();
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
            // Messages are ignored unless the channel is ready and the text is at most 80,000
            // characters; the version check below also requires version 1.
            if (!validated || !channelReady || message.length() > 80_000) return;
            try {
                JSONObject value = new JSONObject(message);
                if (value.optInt("version") != 1) return;
                switch (value.optString("type")) {
                    case "ledger.scope":
                        String state = value.optString("state");
                        // Unknown states are dropped without counting as a reply, so the timeout
                        // can still retry.
                        if (!"checking".equals(state) && !"ready".equals(state)
                                && !"paused".equals(state)) return;
                        scopeReplyReceived = true;
                        cancelScopeTimeout();
                        // checking stops the timeout but leaves the stored scope unchanged until
                        // ready or paused arrives.
                        if ("checking".equals(state)) return;
                        boolean ready = "ready".equals(state);
                        // Missing fields are stored as empty strings; paused stores the ids with
                        // ready false, which makes sendQueue send nothing.
                        queue.setScope(
                                value.optString("accountId", ""),
                                value.optString("ledgerId", ""),
                                value.optString("label", ""),
                                ready);
                        update(ready ? "개인 장부 연결됨" : "로그인·Drive 장부 연결 필요");
                        if (ready) sendQueue();
                        break;
                    case "ledger.reserve":
                        send(queue.reserve(value));
                        break;
                    case "ledger.receipt":
                        queue.applyReceipt(value);
                        update("선택 내역 저장 완료");
                        sendQueue();
                        break;
                    case "ledger.conflict":
                        queue.markConflict(value);
                        update("이미 저장된 알림 · 폰에서 확인");
                        break;
                    case "android.requestQueue":
                        JSONObject current = queue.scope();
                        // Pushes the queue only when the request names the same account and ledger
                        // as the stored scope.
                        if (current.optString("accountId").equals(value.optString("accountId")) && current.optString("ledgerId").equals(value.optString("ledgerId"))) {
                            sendQueue();
                        }
                        break;
                }
            } catch (Exception error) {
                update("장부 연결 확인 필요 · 다시 열기");
            }
        }
    };

    /**
     * Wraps the checked JSONException from put into an unchecked exception, so the type and
     * version 1 header can be built in expressions.
     */
    private static class JSONObjectSafe {
        final JSONObject json = new JSONObject();
        JSONObjectSafe(String type) {
            try { json.put("type", type).put("version", 1); }
            catch (Exception error) { throw new IllegalStateException(error); }
        }
    }
}
