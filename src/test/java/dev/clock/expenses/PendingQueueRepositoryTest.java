/*
 * Exercises the pending-notification queue directly, with no page or backend involved. A capture
 * is accepted only after the queue is enabled and given a ready scope. Items are then read back
 * with pending(), claimed with reserve() or removed with exclude(), and each of these calls is
 * checked against an item's id and version. Because of that order, every test starts with
 * enabled(true) and setScope() before capturing anything.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingQueueRepositoryTest {
    final PendingQueueRepository queue = new PendingQueueRepository(RuntimeEnvironment.getApplication());
    final long now = System.currentTimeMillis();

    /**
     * Captures the first PAID text for account "a" under the Shinhan package with a fixed title
     * and key. The result is whether the queue accepted it, so refusals can be asserted as false.
     */
    boolean capture(String ledger, String key, long postedAt) throws Exception {
        return queue.captureUploadForScope("a", ledger, "com.shinhan.card", key, postedAt, "신한카드", QueueJobsTest.PAID[0], false);
    }

    /**
     * Builds a reserve request scoped to account "a" and ledger "l" that asks for one item at the
     * given version; the outer "id" is the request's own id.
     */
    JSONObject ask(String id, int version) throws Exception {
        return new JSONObject().put("id", "m").put("accountId", "a").put("ledgerId", "l")
            .put("items", new JSONArray().put(new JSONObject().put("id", id).put("version", version)));
    }

    @Test public void captureRefusesWhenOffOutOfScopeRepeatedOrBelowFloor() throws Exception {
        // One second older than the retention period, so the queue must still accept a capture
        // this old when nothing has been sent yet.
        long old = now - NotificationUploadRetention.RETENTION_MS - 1000;
        queue.enabled(true);
        // Enabled but with no scope set yet, so the capture is refused.
        assertFalse(capture("l", "k1", now));
        queue.setScope("a", "l", "장부", true);
        queue.enabled(false);
        assertFalse(capture("l", "k1", now));
        queue.enabled(true);
        // Ledger "other" lies outside the scope a/l.
        assertFalse(capture("other", "k1", now));
        assertTrue(capture("l", "k1", old));
        // Key k1 was already captured, so it is refused even though its postedAt differs.
        assertFalse(capture("l", "k1", old + 1));
        String id = queue.pendingUploads("a", "l").get(0).getString("id");
        // Marks k1 as sent at version 1; the call is expected to return 0.
        assertEquals(0, queue.markSent("a", "l", new JSONArray().put(new JSONObject().put("id", id).put("version", 1))));
        // With k1 sent at postedAt old, a new key at that same time is refused while old + 1 is
        // accepted, so only k3 is left awaiting upload.
        assertFalse(capture("l", "k2", old));
        assertTrue(capture("l", "k3", old + 1));
        assertEquals(1, queue.pendingUploadCount());
    }

    @Test public void reserveAndExcludeActOnlyAtTheCurrentVersion() throws Exception {
        queue.enabled(true);
        queue.setScope("a", "l", "장부", true);
        capture("l", "k1", now);
        capture("l", "k2", now + 1);
        String id = queue.pending().get(0).getString("id"), other = queue.pending().get(1).getString("id");
        // Version 2 does not match the stored version 1, so nothing is reserved.
        assertEquals(0, queue.reserve(ask(id, 2)).getJSONArray("items").length());
        assertEquals(id, queue.reserve(ask(id, 1)).getJSONArray("items").getJSONObject(0).getString("id"));
        // The item is already reserved, so a second request at the same version yields no items.
        assertEquals(0, queue.reserve(ask(id, 1)).getJSONArray("items").length());
        assertThrows(IllegalArgumentException.class, () -> queue.exclude(other, 2));
        assertThrows(IllegalArgumentException.class, () -> queue.exclude("unknown", 1));
        // The reserved item has left pending(), and both failed excludes left the other item in
        // place.
        assertEquals(1, queue.pending().size());
        queue.exclude(other, 1);
        assertTrue(queue.pending().isEmpty());
    }

    @Test public void clearedScopeHidesItemsAndReadyReturnsReservedOnes() throws Exception {
        queue.enabled(true);
        queue.setScope("a", "l", "장부", true);
        capture("l", "k1", now);
        capture("l", "k2", now + 1);
        String id = queue.pending().get(0).getString("id");
        queue.reserve(ask(id, 1));
        // Empty strings with ready false clear the scope; the expected JSON shows captureAfter
        // reset to 0.
        queue.setScope("", "", "", false);
        assertEquals("{\"ready\":false,\"accountId\":\"\",\"ledgerId\":\"\",\"label\":\"\",\"captureAfter\":0}", queue.scope().toString());
        assertTrue(queue.pending().isEmpty());
        assertFalse(capture("l", "k3", now));
        queue.setScope("a", "l", "장부", true);
        // Restoring the same scope brings back both items; only the one reserved earlier carries
        // attempted = true, and optBoolean gives false for the other.
        assertEquals(2, queue.pending().size());
        for (JSONObject item : queue.pending()) assertEquals(id.equals(item.getString("id")), item.optBoolean("attempted"));
    }

    @Test public void informationalNoticesOfTheScopeAreDropped() throws Exception {
        queue.enabled(true);
        queue.setScope("a", "l", "장부", true);
        capture("l", "k1", now);
        // Opens the queue's own encrypted store with the same file name and key alias, so the test
        // can plant items the capture path would not create.
        EncryptedJsonFile file = new EncryptedJsonFile(RuntimeEnvironment.getApplication(), "pending-queue-v1.enc",
            "expense-pending-queue-aes-v1", Integer.MAX_VALUE, "");
        // The earlier capture created the file, so read() returns an object that already holds an
        // "items" array.
        JSONObject stored = file.read();
        for (String ledger : new String[] {"l", "m"}) {
            // Adds one KB loan-rate notice to each of ledgers l and m, both at version 1 and
            // pending.
            stored.getJSONArray("items").put(new JSONObject().put("id", "old-" + ledger).put("version", 1)
                .put("state", "pending").put("accountId", "a").put("ledgerId", ledger).put("packageName", "com.kbcard")
                .put("raw", "KB국민카드\nKB국민카드 대출 금리 안내 · 적용 금리 4.5%").put("postedAt", now));
        }
        file.write(stored);
        // Only the planted notice in ledger l is removed; the 12,300-won payment from PAID[0]
        // stays in place.
        queue.excludeInformationalNotices("a", "l");
        assertEquals(1, queue.pending().size());
        assertEquals(12300, queue.pending().get(0).getLong("amount"));
        // Switching the scope to ledger m shows that the notice in that ledger was left alone.
        queue.setScope("a", "m", "", true);
        assertEquals("old-m", queue.pending().get(0).getString("id"));
    }
}
