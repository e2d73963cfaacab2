/*
 * Keeps captured payment notifications in one encrypted JSON document holding a scope object, an
 * items array for the page and an uploads array for the server, with on/off flags and the last
 * error in SharedPreferences. Every read-modify-write of the file runs under the static LOCK, so
 * separate instances in one process never interleave writes. Items move from pending to reserved
 * through reserve, leave through applyReceipt or exclude, and return to pending through
 * markConflict or a ready setScope. Uploads become sent stubs in markSent and are then handed to
 * retention pruning. Entries are matched by id and version and filtered to one account and ledger
 * by owned.
 */
package dev.clock.expenses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 결제 알림 대기열과 업로드 보관함을 한 암호화 문서로 관리합니다. */
public final class PendingQueueRepository {
    private static final String ALIAS = "expense-pending-queue-aes-v1";
    private static final String CONFLICT = "이미 저장된 알림 · 폰에서 확인";
    /**
     * Static because callers such as the upload job build a new repository per call; a
     * per-instance lock would not serialize them.
     */
    private static final Object LOCK = new Object();
    private final EncryptedJsonFile file;
    private final SharedPreferences preferences;

    public PendingQueueRepository(Context context) {
        // Integer.MAX_VALUE leaves the document with no upper size limit.
        file = new EncryptedJsonFile(context, "pending-queue-v1.enc", ALIAS, Integer.MAX_VALUE, "알림 보관함 확인 필요");
        preferences = context.getSharedPreferences("pending-queue", Context.MODE_PRIVATE);
    }

    public static boolean validScope(String ledgerId) {
        // Accepts 1 to 200 letters, digits, underscores or hyphens; null is rejected.
        return ledgerId != null && ledgerId.matches("[A-Za-z0-9_-]{1,200}");
    }

    public boolean enabled() { return preferences.getBoolean("enabled", false); }
    public void enabled(boolean value) { preferences.edit().putBoolean("enabled", value).apply(); }
    public boolean nanoEnabled() { return preferences.getBoolean("nano", false); }
    public void nanoEnabled(boolean value) { preferences.edit().putBoolean("nano", value).apply(); }
    public String error() { return preferences.getString("error", ""); }
    /**
     * null is stored as an empty string, the same value error() returns when nothing was ever set.
     */
    public void error(String message) { preferences.edit().putString("error", message == null ? "" : message).apply(); }

    public JSONObject scope() throws Exception {
        synchronized (LOCK) {
            JSONObject scope = file.read().optJSONObject("scope");
            // The default scope is not ready and is not written back to the file.
            return scope != null ? scope : new JSONObject().put("ready", false).put("accountId", "")
                    .put("ledgerId", "").put("label", "").put("captureAfter", 0L);
        }
    }

    public void setScope(String accountId, String ledgerId, String label, boolean ready) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONObject old = value.optJSONObject("scope");
            // Only a previously ready scope with the same account and ledger counts as unchanged.
            boolean same = old != null && old.optBoolean("ready") && accountId.equals(old.optString("accountId"))
                    && ledgerId.equals(old.optString("ledgerId"));
            // A scope that becomes ready starts capturing now; an unchanged ready scope keeps its cutoff.
            long captureAfter = !ready ? 0L : same ? old.optLong("captureAfter") : System.currentTimeMillis();
            value.put("scope", new JSONObject().put("ready", ready).put("accountId", accountId)
                    .put("ledgerId", ledgerId).put("label", label).put("captureAfter", captureAfter));
            if (ready) {
                // Items reserved by an earlier page that never answered return, marked as attempted.
                JSONArray items = array(value, "items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // attempted records that the item was handed out before.
                    if ("reserved".equals(item.optString("state")) && owned(item, accountId, ledgerId)) {
                        item.put("state", "pending").put("attempted", true);
                    }
                }
            }
            file.write(value);
        }
    }

    public int pendingUploadCount() throws Exception {
        synchronized (LOCK) {
            JSONArray uploads = array(file.read(), "uploads");
            int count = 0;
            for (int i = 0; i < uploads.length(); i++) {
                // Counts uploads of every scope, not only the current one.
                if (!"sent".equals(uploads.getJSONObject(i).optString("state"))) count++;
            }
            return count;
        }
    }

    public List<JSONObject> pending() throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONObject scope = value.optJSONObject("scope");
            List<JSONObject> pending = new ArrayList<>();
            // With no ready scope the page gets nothing, even if items are stored.
            if (scope == null || !scope.optBoolean("ready")) return pending;
            JSONArray items = array(value, "items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if ("pending".equals(item.optString("state"))
                        && owned(item, scope.optString("accountId"), scope.optString("ledgerId"))) pending.add(item);
            }
            return pending;
        }
    }

    /**
     * Marks each requested item reserved when it exists, is pending, belongs to the message's
     * account and ledger, and has the requested version, and returns copies of those items; the
     * rest are skipped without error.
     */
    public JSONObject reserve(JSONObject msg) throws Exception {
        String accountId = msg.getString("accountId");
        String ledgerId = msg.getString("ledgerId");
        JSONArray reserved = new JSONArray();
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray requested = msg.getJSONArray("items");
            for (int i = 0; i < requested.length(); i++) {
                JSONObject wanted = requested.getJSONObject(i);
                JSONObject item = find(array(value, "items"), wanted.optString("id"));
                // A request without a version reads as -1, which no stored version matches since
                // stored versions start at 1.
                if (item == null || !"pending".equals(item.optString("state")) || !owned(item, accountId, ledgerId)
                        || item.optInt("version") != wanted.optInt("version", -1)) continue;
                // The copy is taken before the state change, so the reply shows the item still
                // pending.
                reserved.put(new JSONObject(item.toString()));
                item.put("state", "reserved");
            }
            // The file is rewritten even when nothing was reserved.
            file.write(value);
        }
        return new JSONObject().put("type", "android.reserved").put("version", 1).put("id", msg.optString("id"))
                .put("accountId", accountId).put("ledgerId", ledgerId).put("items", reserved);
    }

    public void applyReceipt(JSONObject msg) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray items = array(value, "items");
            Set<String> named = named(msg);
            // Walking backwards keeps remove from skipping the entry after a removed one.
            for (int i = items.length() - 1; i >= 0; i--) {
                // Unowned items key to an empty string, which never matches because every named
                // key contains a colon.
                if (named.contains(key(msg, items.getJSONObject(i)))) items.remove(i);
            }
            file.write(value);
        }
    }

    public void markConflict(JSONObject msg) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray items = array(value, "items");
            Set<String> named = named(msg);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (named.contains(key(msg, item))) {
                    // Bumping the version makes any copy held at the old version stale: version 2
                    // becomes 3, so a later receipt or reserve for 2 no longer matches.
                    item.put("state", "pending").put("reason", CONFLICT).put("version", item.optInt("version") + 1);
                }
            }
            file.write(value);
        }
    }

    /**
     * Removes the first item with this id only if its version matches; a version mismatch or a
     * missing id throws instead.
     */
    public void exclude(String itemId, int itemVersion) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray items = array(value, "items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!itemId.equals(item.optString("id"))) continue;
                if (item.optInt("version") != itemVersion) break;
                items.remove(i);
                file.write(value);
                return;
            }
            throw new IllegalArgumentException("알림 항목 변경 · 대기열 다시 확인");
        }
    }

    /**
     * Re-parses each owned item's stored raw text, first line as title and the rest as body, and
     * drops items the parser now ignores or flags as financial information.
     */
    public void excludeInformationalNotices(String accountId, String ledgerId) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray items = array(value, "items");
            boolean changed = false;
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject item = items.getJSONObject(i);
                if (!owned(item, accountId, ledgerId)) continue;
                String raw = item.optString("raw");
                int line = raw.indexOf('\n');
                PaymentParser.Parsed parsed = PaymentParser.parse(item.optString("packageName"),
                        line < 0 ? raw : raw.substring(0, line), line < 0 ? "" : raw.substring(line + 1),
                        item.optLong("postedAt"), false);
                if (parsed.ignored() || PaymentParser.isFinancialInformation(raw)) {
                    items.remove(i);
                    changed = true;
                }
            }
            // The file is written only when something was removed.
            if (changed) file.write(value);
        }
    }

    /**
     * Returns true only when a new upload was stored. The id is a digest of dedupeKey, so a
     * repeated notification finds its id already in uploads and returns false. Masking and parsing
     * run before the lock, keeping the locked section to file work.
     */
    public boolean captureUploadForScope(String accountId, String ledgerId, String packageName, String dedupeKey,
            long postedAt, String title, String body, boolean truncated) throws Exception {
        if (!enabled()) return false;
        String id = digest(dedupeKey);
        NotificationTransportText.Value maskedTitle = NotificationTransportText.sanitized(title, NotificationTransportText.MAX_TITLE);
        NotificationTransportText.Value maskedBody = NotificationTransportText.sanitized(body, NotificationTransportText.MAX_BODY);
        PaymentParser.Parsed parsed = PaymentParser.parse(packageName, title, body, postedAt, truncated);
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONObject scope = value.optJSONObject("scope");
            JSONArray uploads = array(value, "uploads");
            // Rejected when the scope is not ready or names another account or ledger, the id is
            // already stored, or retention blocks this postedAt.
            if (scope == null || !scope.optBoolean("ready") || !accountId.equals(scope.optString("accountId"))
                    || !ledgerId.equals(scope.optString("ledgerId")) || find(uploads, id) != null
                    || NotificationUploadRetention.blocked(value, accountId, ledgerId, postedAt)) return false;
            long now = System.currentTimeMillis();
            // Every accepted notification becomes an upload; truncated is set when the source or
            // either masked text was cut.
            uploads.put(new JSONObject().put("id", id).put("version", 1).put("accountId", accountId)
                    .put("ledgerId", ledgerId).put("packageName", packageName).put("postedAt", postedAt)
                    .put("title", maskedTitle.value()).put("body", maskedBody.value())
                    .put("truncated", truncated || maskedTitle.truncated() || maskedBody.truncated())
                    .put("state", "pending"));
            // Only notifications the parser does not ignore also become page items, sharing the
            // upload's id.
            if (!parsed.ignored()) {
                // JSONObject.NULL keeps the amount key present when the parser found no amount.
                array(value, "items").put(new JSONObject().put("id", id).put("version", 1).put("state", "pending")
                        .put("accountId", accountId).put("ledgerId", ledgerId).put("packageName", packageName)
                        .put("kind", parsed.kind()).put("date", parsed.date()).put("description", parsed.description())
                        .put("amount", parsed.amount() == null ? JSONObject.NULL : parsed.amount())
                        .put("reason", parsed.reason()).put("raw", parsed.sanitized())
                        .put("contentDigest", digest(parsed.sanitized())).put("postedAt", postedAt).put("receivedAt", now));
            }
            file.write(value);
            return true;
        }
    }

    /** The scope's uploads not yet sent, oldest first. */
    List<JSONObject> pendingUploads(String accountId, String ledgerId) throws Exception {
        synchronized (LOCK) {
            JSONArray uploads = array(file.read(), "uploads");
            List<JSONObject> pending = new ArrayList<>();
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject upload = uploads.getJSONObject(i);
                if (!"sent".equals(upload.optString("state")) && owned(upload, accountId, ledgerId)) pending.add(upload);
            }
            // Entries without postedAt sort as 0, ahead of all others.
            pending.sort(Comparator.comparingLong(upload -> upload.optLong("postedAt")));
            return pending;
        }
    }

    /**
     * Marks the receipted uploads sent, keeping only what retention reads, prunes, and returns how
     * many of the scope's uploads are still pending.
     */
    int markSent(String accountId, String ledgerId, JSONArray receipts) throws Exception {
        // Receipts are parsed before the lock, so a malformed receipt throws before anything
        // changes.
        Set<String> receipted = new HashSet<>();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            receipted.add(receipt.getString("id") + ':' + receipt.getInt("version"));
        }
        synchronized (LOCK) {
            JSONObject value = file.read();
            JSONArray uploads = array(value, "uploads");
            int left = 0;
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject upload = uploads.getJSONObject(i);
                // Already sent entries and other scopes are neither changed nor counted.
                if ("sent".equals(upload.optString("state")) || !owned(upload, accountId, ledgerId)) continue;
                if (receipted.contains(upload.optString("id") + ':' + upload.optInt("version"))) {
                    // The stub drops packageName, title, body and truncated.
                    uploads.put(i, new JSONObject().put("id", upload.getString("id")).put("version", upload.optInt("version"))
                            .put("state", "sent").put("postedAt", upload.optLong("postedAt")).put("accountId", accountId).put("ledgerId", ledgerId));
                } else {
                    left++;
                }
            }
            // prune gets the whole document and the current time before the single write.
            NotificationUploadRetention.prune(value, System.currentTimeMillis());
            file.write(value);
            return left;
        }
    }

    private static Set<String> named(JSONObject msg) throws Exception {
        Set<String> named = new HashSet<>();
        JSONArray items = msg.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing version becomes -1 and so matches no stored entry.
            named.add(item.optString("id") + ':' + item.optInt("version", -1));
        }
        return named;
    }

    private static String key(JSONObject msg, JSONObject item) {
        return owned(item, msg.optString("accountId"), msg.optString("ledgerId"))
                ? item.optString("id") + ':' + item.optInt("version") : "";
    }

    private static boolean owned(JSONObject entry, String accountId, String ledgerId) {
        return accountId.equals(entry.optString("accountId")) && ledgerId.equals(entry.optString("ledgerId"));
    }

    private static JSONObject find(JSONArray entries, String id) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (id.equals(entries.getJSONObject(i).optString("id"))) return entries.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray array(JSONObject value, String name) throws Exception {
        JSONArray array = value.optJSONArray(name);
        // A missing array is created and attached, so entries added to the result are saved with
        // the document.
        if (array == null) value.put(name, array = new JSONArray());
        return array;
    }

    private static String digest(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, so the URL-safe unpadded Base64 id is always 43 characters.
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
