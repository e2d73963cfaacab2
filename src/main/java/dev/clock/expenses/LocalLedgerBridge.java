/*
 * Takes JSON text from a web page, checks its size and id, and routes it by type to Host
 * callbacks, the PendingQueueRepository or NativeNetwork HTTP jobs. Replies go through the Reply
 * registered by native.ready. navigation() raises epoch, cancels jobs keyed "http:" and drops
 * reply, so HTTP completions posted to the main Handler discard results from an older epoch;
 * "token:" jobs survive it. Ledger messages need a ready scope that the session store proves, and
 * each accepted change is followed by sendQueue.
 */
package dev.clock.expenses;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** WebView 메시지를 네이티브 기능으로 중계하고, 화면이 바뀐 뒤 도착한 응답은 버립니다. */
public final class LocalLedgerBridge {
    public interface Reply { void send(String json); }
    private final PendingQueueRepository queue;
    private final NativeSessionStore sessions;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeNetwork network;
    private final NativeHttpClient http;
    private final Host host;
    /**
     * Null until native.ready and again after navigation. While it is null, accept ignores every
     * other type and emit sends nothing.
     */
    private Reply reply;
    /**
     * Each HTTP request copies epoch to detect stale completions. nextToken numbers token jobs.
     * lastQueue holds the last queue JSON sent, and resetting it to "" forces the next sendQueue
     * to emit.
     */
    private long epoch, nextToken; private String lastQueue = "";
    public interface Host {
        void backHandled(boolean exit);
        default void cancelAuthentication() throws Exception {}
        default void reviewInvalidated() {}
        void scopeReady();
        void notifications(String id, String type, JSONObject msg);
        void nano(String id, String type, JSONObject msg);
        default void monthlyReview(String id, String type, JSONObject msg) {}
        void exportFile(String id, String name, String text);
        void login(String id, String purpose);
    }
    public LocalLedgerBridge(PendingQueueRepository queue, NativeSessionStore sessions, Host host) {
        this.queue = queue; this.sessions = sessions; this.network = new NativeNetwork(); this.http = new NativeHttpClient(sessions); this.host = host;
    }
    /**
     * Completions from older epochs are dropped, but only "http:" jobs are cancelled. The cleared
     * reply means the next page must send native.ready before its other messages count.
     */
    public void navigation() { host.reviewInvalidated(); epoch++; network.cancelPrefix("http:"); reply = null; lastQueue = ""; }
    public void accept(String raw, Reply sender) {
        String id = "";
        try {
            // 한 번의 요청 크기는 약 11MB로 제한합니다.
            if (raw.getBytes(StandardCharsets.UTF_8).length > 11_542_528) throw new IllegalArgumentException("요청 크기 확인 필요");
            JSONObject msg = new JSONObject(raw);
            id = msg.optString("id");
            // An empty id is allowed. A non-empty id that is not 1 to 120 letters, digits, '_' or
            // '-' drops the message with no error reply; "a b", for example, is ignored.
            if (!id.isEmpty() && !id.matches("[A-Za-z0-9_-]{1,120}")) return;
            String type = msg.getString("type");
            // Handled before the reply check, so it works while unregistered, and a later
            // native.ready replaces the earlier sender.
            if ("native.ready".equals(type)) { reply = sender; emit(new JSONObject().put("type", "android.hello").put("version", 1)); return; }
            if (reply == null) return;
            if ("native.backHandled".equals(type)) { host.backHandled(msg.optBoolean("exit")); return; }
            // Uses requestId rather than id, with the same "http:" prefix that request() gives the
            // job key. A malformed requestId is ignored.
            if ("native.http.cancel".equals(type)) { String request = msg.optString("requestId"); if (request.matches("[A-Za-z0-9_-]{1,120}")) network.cancel("http:" + request); return; }
            if ("native.http".equals(type)) { request(id, msg); return; }
            if ("native.login".equals(type)) { host.login(id, msg.optString("purpose", "connect")); return; }
            if (type.startsWith("native.notifications.")) { host.notifications(id, type, msg); return; }
            if (type.startsWith("native.nano.")) { host.nano(id, type, msg); return; }
            if (type.startsWith("native.review.")) { host.monthlyReview(id, type, msg); return; }
            if ("native.file.save".equals(type)) { host.exportFile(id, msg.optString("name", "지출현황.md"), msg.getString("text")); return; }
            // Only the ledger and queue types below require version 1. The host-routed types above
            // skip this check.
            if (msg.optInt("version") != 1) return;
            switch (type) {
                case "ledger.scope": {
                    String state = msg.optString("state");
                    // "checking" only invalidates the review. "paused" also stores an empty,
                    // not-ready scope. Any other state must be "ready" with a pair the session
                    // proves, or native.error results.
                    if ("checking".equals(state)) { host.reviewInvalidated(); return; }
                    if ("paused".equals(state)) { host.reviewInvalidated(); queue.setScope("", "", "", false); host.scopeReady(); return; }
                    if (!"ready".equals(state) || !sessions.provesScope(msg.optString("accountId"), msg.optString("ledgerId"))) {
                        throw new IllegalArgumentException("개인 장부 연결 확인 필요");
                    }
                    queue.setScope(msg.getString("accountId"), msg.getString("ledgerId"), msg.optString("label"), true);
                    host.scopeReady();
                    // Clearing lastQueue before the break to sendQueue makes the new ledger's
                    // queue go out even if its text matches the last one sent.
                    lastQueue = "";
                    break;
                }
                // reserve emits the repository's answer and returns without resending the queue.
                // receipt and conflict break to sendQueue.
                case "ledger.reserve": requireScope(msg); emit(queue.reserve(msg)); return;
                case "ledger.receipt": requireScope(msg); queue.applyReceipt(msg); break;
                case "ledger.conflict": requireScope(msg); queue.markConflict(msg); break;
                case "native.queue.exclude": {
                    // Applies the same checks as requireScope. On success, native.queueExcluded
                    // echoes id and then the queue is resent.
                    JSONObject scope = queue.scope();
                    if (!scope.optBoolean("ready") || !scope.optString("accountId").equals(msg.optString("accountId"))
                        || !scope.optString("ledgerId").equals(msg.optString("ledgerId"))
                        || !sessions.provesScope(scope.optString("accountId"), scope.optString("ledgerId"))) {
                        throw new IllegalArgumentException("개인 장부 연결 확인 필요");
                    }
                    queue.exclude(msg.getString("itemId"), msg.getInt("itemVersion"));
                    emit(new JSONObject().put("type", "native.queueExcluded").put("id", id));
                    break;
                }
                case "android.requestQueue": {
                    JSONObject scope = queue.scope();
                    // A mismatch is ignored without an error. A match forces a resend, though
                    // sendQueue still checks readiness and proof.
                    if (!scope.optString("accountId").equals(msg.optString("accountId"))
                        || !scope.optString("ledgerId").equals(msg.optString("ledgerId"))) return;
                    lastQueue = ""; sendQueue(); return;
                }
                default: return;
            }
            // Reached only through break: after a ready scope, a receipt, a conflict or an
            // exclusion.
            sendQueue();
        } catch (Exception e) {
            // Bad JSON, missing fields and failed checks all become native.error. A fixed text is
            // used when the exception has no message.
            error(id, e.getMessage() == null ? "앱 연결 확인 필요" : e.getMessage());
        }
    }
    /**
     * Passes only when the stored scope is ready, its accountId and ledgerId equal the message's,
     * and the session still proves that pair. For example, a stored account "a" with a message
     * naming "b" throws.
     */
    private void requireScope(JSONObject msg) throws Exception {
        JSONObject scope = queue.scope();
        if (!scope.optBoolean("ready") || !scope.optString("accountId").equals(msg.optString("accountId"))
            || !scope.optString("ledgerId").equals(msg.optString("ledgerId"))
            || !sessions.provesScope(scope.optString("accountId"), scope.optString("ledgerId"))) {
            throw new IllegalArgumentException("개인 장부 연결 확인 필요");
        }
    }
    private void request(String id, JSONObject msg) throws Exception {
        if (id.isEmpty()) throw new IllegalArgumentException("앱 요청 ID 확인 필요");
        // started is compared with epoch on completion, so results from before a navigation are
        // dropped.
        long started = epoch; String path = msg.getString("path");
        // Validation runs before any side effect. The method defaults to GET, and a JSON null body
        // is passed as null.
        NativeHttpPolicy.validate(path, msg.optString("method", "GET"), msg.isNull("body") ? null : msg.optString("body", null));
        // Logout and disconnect clear authentication and scope before the request is sent,
        // whatever the server later answers.
        if ("/api/auth/logout".equals(path) || "/api/auth/disconnect".equals(path)) {
            host.cancelAuthentication();
            host.reviewInvalidated();
            queue.setScope("", "", "", false);
            host.scopeReady();
        }
        // The snapshot is taken at submit time, and the job's http.request call receives it.
        NativeSessionStore.Snapshot generation = sessions.snapshot();
        network.submit("http:" + id, request -> http.request(msg, generation, request), (result, error, request) -> {
            // Only an IOException becomes a synthetic 503 temporary_error. Other errors leave
            // display as the result, which may be null and then reaches the error branch.
            NativeHttpClient.Result display = (error instanceof IOException)
                ? new NativeHttpClient.Result(503, "{\"error\":\"temporary_error\",\"message\":\"기기에 저장됨 · 인터넷 연결 확인\"}")
                : result;
            main.post(() -> {
            // Dropped when the epoch moved or the page disconnected, or when a job finished
            // without error but is no longer active. A failed job is still reported.
            if (started != epoch || reply == null || (error == null && !request.active())) return;
            if (display == null) { error(id, "앱 요청·응답 확인 필요"); return; }
            try {
                // If the response names an invalidated session that is still current, the scope is
                // cleared and native.scopeInvalidated is sent before the result.
                if (display.invalidated() != null && sessions.current(display.invalidated())) {
                    host.reviewInvalidated();
                    queue.setScope("", "", "", false);
                    host.scopeReady();
                    event("native.scopeInvalidated");
                }
                emit(new JSONObject().put("type", "native.httpResult").put("id", id).put("status", display.status()).put("body", display.body()));
            } catch (Exception e) { error(id, "응답 확인 필요"); }
            });
        });
    }
    // 진행 중인 토큰 교환 요청을 모두 취소합니다.
    public void cancelTokenExchanges() { network.cancelPrefix("token:"); }

    // 토큰 교환은 화면 이동으로 취소되지 않습니다.
    public void tokenExchange(String grant, String secret, Consumer<NativeHttpClient.Result> consumer) {
        // Pre-increment makes the first key "token:1". The prefix lets cancelTokenExchanges reach
        // these jobs while navigation's "http:" cancel does not.
        String id = "token:" + ++nextToken;
        network.submit(id, request -> http.token(grant, secret, request), (result, error, request) -> main.post(() -> {
            // No epoch or reply check is made here. Any error, not only an IOException, yields
            // status 503 with body "{}".
            if (error == null && !request.active()) return;
            consumer.accept(error == null ? result : new NativeHttpClient.Result(503, "{}"));
        }));
    }
    public void emit(JSONObject msg) {
        // A RuntimeException from send is treated as a lost page and resets state through
        // navigation.
        Reply target = reply; if (target == null) return;
        try { target.send(msg.toString()); } catch (RuntimeException reset) { navigation(); }
    }
    public void error(String id, String message) {
        // The message is cut to at most 160 chars, and any exception is swallowed.
        try { emit(new JSONObject().put("type", "native.error").put("id", id).put("message", message.substring(0, Math.min(160, message.length())))); } catch (Exception ignored) {}
    }
    public void authChanged(String message) { host.reviewInvalidated(); try { lastQueue = ""; emit(new JSONObject().put("type", "native.authChanged").put("message", message)); } catch (Exception ignored) {} }
    public boolean connected() { return reply != null; }
    public void event(String type) { try { emit(new JSONObject().put("type", type)); } catch (Exception ignored) {} }
    // 확인된 장부의 대기열을 최대 100건, 약 48KB까지 담아 바뀐 경우에만 보냅니다.
    public void sendQueue() {
        if (reply == null) return;
        try {
            JSONObject scope = queue.scope();
            // Unless the stored scope is ready and still proven, nothing is sent and lastQueue
            // stays as it is.
            if (!scope.optBoolean("ready") || !sessions.provesScope(scope.optString("accountId"), scope.optString("ledgerId"))) return;
            // Items come newest first. encoded is already inside message, so each appended item is
            // part of the measured text.
            JSONArray encoded = new JSONArray(); List<JSONObject> pending = NotificationQueueOrder.recentFirst(queue.pending());
            JSONObject message = new JSONObject().put("type", "android.queue").put("version", 1)
                .put("accountId", scope.getString("accountId")).put("ledgerId", scope.getString("ledgerId")).put("items", encoded);
            for (JSONObject item : pending) {
                if (encoded.length() >= 100) break;
                JSONObject value = new JSONObject().put("id", item.getString("id")).put("version", item.getInt("version"))
                    .put("date", item.opt("date")).put("description", item.optString("description"))
                    .put("amount", item.opt("amount")).put("kind", item.optString("kind", "unknown"));
                NotificationQueueOrder.addTiming(item, value);
                if (!item.optString("reason").isEmpty()) value.put("reason", item.optString("reason"));
                if (item.optBoolean("attempted")) value.put("attempted", true);
                encoded.put(value);
                // The whole message is measured after each item. If 37 items make 47,900 bytes and
                // a 38th pushes it to 48,300, the 38th is removed and 37 are sent.
                if (message.toString().getBytes(StandardCharsets.UTF_8).length > 48_000) { encoded.remove(encoded.length() - 1); break; }
            }
            String current = message.toString();
            // The full text is compared, including accountId and ledgerId, so a scope change alone
            // triggers a send.
            if (!current.equals(lastQueue)) {
                lastQueue = current;
                emit(message);
            }
        } catch (Exception ignored) { error("", "알림 대기열 확인 필요"); }
    }
    /**
     * navigation runs first so in-flight completions become stale. Then the jobs are closed and
     * every callback already posted to the main Handler is removed.
     */
    public void close() { navigation(); network.close(); main.removeCallbacksAndMessages(null); }
}
