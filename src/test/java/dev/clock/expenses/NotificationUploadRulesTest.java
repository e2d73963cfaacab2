/*
 * Unit tests for three static helpers working on org.json structures.
 * NotificationUploadBudget.append adds an item to an envelope's items array within a count and
 * size limit. NotificationUploadReceipt.valid compares a receipt array with the items that were
 * sent. NotificationUploadRetention.prune trims an inbox's uploads list, and blocked reports
 * whether a post time for an account and ledger falls at or below what pruning discarded.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NotificationUploadRulesTest {
    /**
     * version is an Object so tests can pass whole numbers and doubles alike.
     */
    static JSONObject upload(String id, Object version) throws Exception {
        return new JSONObject().put("id", id).put("version", version);
    }

    static JSONObject body(int chars) throws Exception {
        // Builds a one-version item whose body is chars copies of one Hangul syllable; only body
        // length varies between calls.
        return upload("b" + chars, 1).put("body", "가".repeat(chars));
    }

    @Test public void budgetCapsItemsAndBytes() throws Exception {
        JSONObject envelope = new JSONObject().put("items", new JSONArray());
        // Twenty small items are accepted. The twenty-first is refused and not added, leaving
        // exactly 20.
        for (int i = 0; i < 20; i++) assertTrue(NotificationUploadBudget.append(envelope, upload("u" + i, 1)));
        assertFalse(NotificationUploadBudget.append(envelope, upload("u20", 1)));
        assertEquals(20, envelope.getJSONArray("items").length());
        envelope = new JSONObject().put("items", new JSONArray());
        // A 30,000-character body fits, but adding a 14,000-character one is refused. The limit
        // therefore lies between those totals, and the envelope keeps one item.
        assertTrue(NotificationUploadBudget.append(envelope, body(30_000)));
        assertFalse(NotificationUploadBudget.append(envelope, body(14_000)));
        assertEquals(1, envelope.getJSONArray("items").length());
        JSONObject empty = new JSONObject().put("items", new JSONArray());
        // An item too large even for an empty envelope throws IllegalArgumentException instead of
        // returning false. The array stays empty.
        assertThrows(IllegalArgumentException.class, () -> NotificationUploadBudget.append(empty, body(44_000)));
        assertEquals(0, empty.getJSONArray("items").length());
    }

    @Test public void receiptsMustNameWholeVersionsThatWereSent() throws Exception {
        JSONArray sent = new JSONArray().put(upload("a", 2)).put(upload("b", 1));
        // An empty receipt is valid. Listed entries must match a sent id with a whole-number
        // version: 2.0 matches 2, while 2.5 does not.
        assertTrue(NotificationUploadReceipt.valid(sent, new JSONArray()));
        assertTrue(NotificationUploadReceipt.valid(sent, new JSONArray().put(upload("a", 2.0))));
        assertFalse(NotificationUploadReceipt.valid(sent, new JSONArray().put(upload("a", 2.5))));
        // An unknown id, or an id listed twice in the receipt, invalidates it.
        assertFalse(NotificationUploadReceipt.valid(sent, new JSONArray().put(upload("c", 1))));
        assertFalse(NotificationUploadReceipt.valid(sent, new JSONArray().put(upload("a", 2)).put(upload("b", 1)).put(upload("a", 2))));
        // A duplicate id in the sent array invalidates even an empty receipt.
        assertFalse(NotificationUploadReceipt.valid(new JSONArray().put(upload("a", 1)).put(upload("a", 1)), new JSONArray()));
    }

    @Test public void pruneKeepsNewestSentAndRaisesTheFloor() throws Exception {
        // oldest is the postedAt of entry s{MAX_RECEIPTS}, the one prune is expected to drop.
        long now = System.currentTimeMillis(), oldest = now - NotificationUploadRetention.MAX_RECEIPTS * 1000L;
        JSONArray uploads = new JSONArray();
        // Creates MAX_RECEIPTS + 1 sent entries one second apart, with s0 the newest, so exactly
        // one exceeds the receipt cap.
        for (int i = 0; i <= NotificationUploadRetention.MAX_RECEIPTS; i++) {
            uploads.put(upload("s" + i, 1).put("state", "sent").put("postedAt", now - i * 1000L).put("accountId", "a").put("ledgerId", "l"));
        }
        // One millisecond past the retention window.
        long expired = now - NotificationUploadRetention.RETENTION_MS - 1;
        uploads.put(upload("gone", 1).put("state", "sent").put("postedAt", expired).put("accountId", "a").put("ledgerId", "l"));
        // A pending entry with the same expired time must survive, so only sent entries age out.
        uploads.put(upload("wait", 1).put("state", "pending").put("postedAt", expired).put("accountId", "a").put("ledgerId", "l"));
        JSONObject inbox = new JSONObject().put("uploads", uploads);
        assertTrue(NotificationUploadRetention.prune(inbox, now));
        JSONArray kept = inbox.getJSONArray("uploads");
        // What remains is the MAX_RECEIPTS newest sent entries plus the pending one;
        // s{MAX_RECEIPTS} and the expired sent entry are gone. Order is preserved, so s0 stays
        // first and wait last.
        assertEquals(NotificationUploadRetention.MAX_RECEIPTS + 1, kept.length());
        assertEquals("s0", kept.getJSONObject(0).getString("id"));
        assertEquals("wait", kept.getJSONObject(kept.length() - 1).getString("id"));
        // A post at the dropped entry's time is blocked, one millisecond later is not, and another
        // ledger is unaffected.
        assertTrue(NotificationUploadRetention.blocked(inbox, "a", "l", oldest));
        assertFalse(NotificationUploadRetention.blocked(inbox, "a", "l", oldest + 1));
        assertFalse(NotificationUploadRetention.blocked(inbox, "a", "m", oldest));
        // Two versions of id x: the expired sent version 1 is pruned, and the pending version 2 is
        // kept.
        inbox = new JSONObject().put("uploads", new JSONArray().put(upload("x", 1).put("state", "sent")
            .put("postedAt", expired).put("accountId", "a").put("ledgerId", "m"))
            .put(upload("x", 2).put("state", "pending").put("postedAt", now).put("accountId", "a").put("ledgerId", "m")));
        assertTrue(NotificationUploadRetention.prune(inbox, now));
        assertEquals(1, inbox.getJSONArray("uploads").length());
        assertEquals(2, inbox.getJSONArray("uploads").getJSONObject(0).getInt("version"));
    }
}
