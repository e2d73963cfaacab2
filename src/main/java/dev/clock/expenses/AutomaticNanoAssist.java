/*
 * Gets suggestions for up to ten expense items of one account and ledger, one at a time: start
 * filters the items, next sends one to the Engine, and the Engine's callback passes the result to
 * the Host and calls next for the following index. An epoch counter, bumped by every start and
 * cancel, makes callbacks from an earlier run return without effect. The Host is asked whether the
 * account and ledger are still active before each step and after each reply.
 */
package dev.clock.expenses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Finite, cancelable serial scheduler. Reordering guards publish only the current request. */
final class AutomaticNanoAssist {
    interface Callback { void complete(String answer, String error); }

    interface Engine {
        void assist(String raw, String description, Callback callback);

        void cancel();
    }

    interface Host {
        boolean active(String accountId, String ledgerId);

        boolean wasCompleted(String key);

        void markCompleted(String key);

        void suggest(JSONObject item, String suggestion) throws Exception;

        void finished(int suggestions);
    }

    private final Engine engine;
    private final Host host;
    /**
     * Keys tried by this instance, capped at 5000 by dropping one arbitrary entry, in HashSet
     * order, before each add.
     */
    private final Set<String> attempted = new HashSet<>();
    private long epoch;
    private boolean busy;

    AutomaticNanoAssist(Engine engine, Host host) {
        this.engine = engine;
        this.host = host;
    }

    boolean busy() { return busy; }

    /**
     * Bumping epoch first means a reply the engine still delivers is dropped; host.finished is
     * never called for a canceled run.
     */
    void cancel() {
        epoch++;
        busy = false;
        engine.cancel();
    }

    /**
     * Returns false if a run is already busy, the host is inactive, or nothing qualifies. Two
     * items with the same key can both be picked, since attempted only grows as replies arrive.
     */
    boolean start(String accountId, String ledgerId, List<JSONObject> items) {
        if (busy || !host.active(accountId, ledgerId)) return false;
        List<JSONObject> eligible = new ArrayList<>();
        for (JSONObject item : items) {
            if (eligible.size() >= 10) break;
            if (!eligible(item)) continue;
            String key = key(accountId, ledgerId, item);
            if (attempted.contains(key) || host.wasCompleted(key)) continue;
            eligible.add(item);
        }
        if (eligible.isEmpty()) return false;
        busy = true;
        next(++epoch, accountId, ledgerId, eligible, 0, 0);
        return true;
    }

    private void next(long requestEpoch, String accountId, String ledgerId, List<JSONObject> items, int index, int completed) {
        if (requestEpoch != epoch) return;
        if (!host.active(accountId, ledgerId)) {
            cancel();
            return;
        }
        if (index >= items.size()) {
            busy = false;
            host.finished(completed);
            return;
        }
        JSONObject item = items.get(index);
        engine.assist(item.optString("raw"), item.optString("description"), (suggestion, error) -> {
            if (requestEpoch != epoch) return;
            if (!host.active(accountId, ledgerId)) {
                cancel();
                return;
            }
            String key = key(accountId, ledgerId, item);
            if (attempted.size() >= 5000) attempted.remove(attempted.iterator().next());
            attempted.add(key);
            // Errors beginning with either fixed prefix are also marked completed at the host, so
            // start's wasCompleted check skips the item later.
            if (error != null && (error.startsWith("기기 AI 항목 제안") || error.startsWith("기기 AI 제안 없음"))) host.markCompleted(key);
            int nextCompleted = completed;
            // A throwing suggest is ignored and not counted, so the chain continues. A suggestion
            // counts only if it is non-null and differs from the description: "Lunch" over
            // "Coffee" counts, "Coffee" over "Coffee" does not.
            try {
                host.suggest(item, suggestion);
                if (suggestion != null && !suggestion.equals(item.optString("description"))) nextCompleted++;
            } catch (Exception ignored) {
            }
            next(requestEpoch, accountId, ledgerId, items, index + 1, nextCompleted);
        });
    }

    /**
     * Missing fields read as empty or false, so an item without an id or contentDigest is
     * rejected; raw needs non-whitespace text and at most 800 UTF-16 chars.
     */
    static boolean eligible(JSONObject item) {
        String raw = item.optString("raw");
        return "expense".equals(item.optString("kind")) && !item.optBoolean("edited")
                && !item.optBoolean("attempted") && !raw.trim().isEmpty() && raw.length() <= 800
                && !item.optString("id").isEmpty() && !item.optString("contentDigest").isEmpty();
    }

    /**
     * NUL separators keep the fields apart, so id "ab" with digest "c" hashes differently from "a"
     * with "bc"; value & 0xff turns byte -1 into 255, printed "ff", giving 64 lowercase hex
     * characters.
     */
    static String key(String accountId, String ledgerId, JSONObject item) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((accountId + '\0' + ledgerId + '\0'
                    + item.optString("id") + '\0' + item.optString("contentDigest")).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
