/*
 * Tests NativeSessionStore and the encrypted file it keeps in the no-backup directory. begin
 * starts a sign-in attempt that is consumed by its state to yield a PKCE verifier, and
 * authentication tickets decide which sign-in may commit. Snapshots are the handle other calls
 * check with current(). clear, clearBinding and invalidation make older snapshots stale, and
 * status written through a stale one is ignored or refused.
 */
package dev.clock.expenses;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionStoreTest {
    private static final String TOKEN = "t".repeat(20);
    private NativeSessionStore store;
    private Path path;

    @Before public void open() {
        store = new NativeSessionStore(RuntimeEnvironment.getApplication());
        // Located so a test can corrupt the stored bytes directly.
        path = RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath().resolve("native-session-v1.enc");
    }

    private static JSONObject status(String state, String account, Object fileId) throws Exception {
        return new JSONObject().put("state", state).put("accountId", account)
                .put("binding", new JSONObject().put("ledgerId", "L1").put("fileId", fileId));
    }

    /**
     * Opens the session file directly and moves the pending attempt's createdAt back 600,001 ms,
     * one millisecond past ten minutes, after which consume refuses it.
     */
    private void backdateAttempt() throws Exception {
        EncryptedJsonFile file = new EncryptedJsonFile(RuntimeEnvironment.getApplication(), "native-session-v1.enc",
                "expense-native-session-aes-v1", 16384, "");
        JSONObject value = file.read();
        value.getJSONObject("attempt").put("createdAt", System.currentTimeMillis() - 600_001);
        file.write(value);
    }

    @Test public void attemptHoldsTheVerifierOfItsChallengeForOneUse() throws Exception {
        var attempt = store.begin();
        // A wrong state is refused without using up the attempt, since the right state still
        // succeeds next.
        assertThrows(IllegalArgumentException.class, () -> store.consume("wrong"));
        String verifier = store.consume(attempt.state());
        // The challenge is the unpadded base64url SHA-256 of the verifier's UTF-8 bytes.
        assertEquals(attempt.challenge(), Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(UTF_8))));
        assertThrows(IllegalArgumentException.class, () -> store.consume(attempt.state()));
        String state = store.begin().state();
        backdateAttempt();
        assertThrows(IllegalArgumentException.class, () -> store.consume(state));
    }

    @Test public void guardedSignInCommitsOnlyTheCurrentTicketOnce() throws Exception {
        // The second begin supersedes the first, making the first ticket stale; the current ticket
        // commits once, and reusing it fails, leaving user1.
        var stale = store.consumeAuthentication(store.begin().state());
        var current = store.consumeAuthentication(store.begin().state());
        assertFalse(store.authenticatedIfCurrent(stale, TOKEN, "user1", ""));
        assertTrue(store.authenticatedIfCurrent(current, TOKEN, "user1", ""));
        assertFalse(store.authenticatedIfCurrent(current, TOKEN + "2", "user2", ""));
        var snapshot = store.snapshot();
        assertEquals("user1", snapshot.accountId());
        // Refused are a 19-character token, an account id with a slash and a 255-character email;
        // the failed calls leave the snapshot current.
        for (String[] bad : new String[][] {{"t".repeat(19), "a", ""}, {TOKEN, "a/b", ""}, {TOKEN, "a", "e".repeat(255)}})
            assertThrows(IllegalArgumentException.class, () -> store.authenticated(bad[0], bad[1], bad[2]));
        assertTrue(store.current(snapshot));
    }

    /**
     * Stores a good connected status first so a proof exists, then the status under test, and
     * reports whether user1 still proves scope for L1.
     */
    private boolean rebound(NativeSessionStore.Snapshot snapshot, JSONObject status) throws Exception {
        store.rememberStatus(status("connected", "user1", "f1"), snapshot);
        store.rememberStatus(status, snapshot);
        return store.provesScope("user1", "L1");
    }

    @Test public void statusIsKeptAndBoundOnlyForTheSnapshotAccount() throws Exception {
        store.authenticated(TOKEN, "user1", "");
        var snapshot = store.snapshot();
        assertTrue(rebound(snapshot, status("connected", "user1", "f1")));
        // A numeric fileId, another account or a reauth_required state each remove the proof.
        assertFalse(rebound(snapshot, status("connected", "user1", 7)));
        assertFalse(rebound(snapshot, status("connected", "user2", "f1")));
        // A snapshot naming another account has no cached status.
        assertNull(store.cachedStatus(new NativeSessionStore.Snapshot(TOKEN, "user2", snapshot.generation())));
        assertFalse(rebound(snapshot, status("reauth_required", "user1", "f1")));
        // The last status stored is still cached, now flagged offline.
        JSONObject cached = store.cachedStatus(snapshot);
        assertEquals("reauth_required", cached.getString("state"));
        assertTrue(cached.getBoolean("offline"));
        store.clearBinding();
        var next = store.snapshot();
        // Only the write made with the fresh snapshot counts: the one made with the stale snapshot
        // is ignored, and reading through it throws.
        store.rememberStatus(status("connected", "user1", "f1"), next);
        store.rememberStatus(status("connected", "user2", "f1"), snapshot);
        assertTrue(store.provesScope("user1", "L1"));
        assertThrows(IllegalStateException.class, () -> store.cachedStatus(snapshot));
    }

    @Test public void provesScopeNeedsTokenBothAccountsAndLedger() throws Exception {
        // With no session the account is empty, and nothing is proven.
        store.rememberStatus(status("connected", "", "f1"), store.snapshot());
        assertFalse(store.provesScope("", "L1"));
        store.authenticated(TOKEN, "user1", "");
        var snapshot = store.snapshot();
        // A snapshot naming user2 stores a status for user2, yet neither account proves scope,
        // because the session account and the status account must agree.
        store.rememberStatus(status("connected", "user2", "f1"), new NativeSessionStore.Snapshot(TOKEN, "user2", snapshot.generation()));
        assertFalse(store.provesScope("user2", "L1"));
        assertFalse(store.provesScope("user1", "L1"));
        store.rememberStatus(status("connected", "user1", "f1"), snapshot);
        // The ledger must match as well.
        assertFalse(store.provesScope("user1", "L2"));
    }

    @Test public void invalidateAndClearEndTheSnapshot() throws Exception {
        store.authenticated(TOKEN, "user1", "");
        var snapshot = store.snapshot();
        store.rememberStatus(status("connected", "user1", "f1"), snapshot);
        // Invalidating with false keeps the token but drops the proof and the cached status; the
        // old snapshot is no longer current, so a second call with it returns null.
        var kept = store.invalidateIfCurrent(snapshot, false);
        assertEquals(TOKEN, kept.token());
        assertNull(store.invalidateIfCurrent(snapshot, true));
        assertFalse(store.provesScope("user1", "L1"));
        assertNull(store.cachedStatus(kept));
        // Invalidating with true empties the account, and status then reads back as
        // session_required.
        assertEquals("", store.invalidateIfCurrent(kept, true).accountId());
        assertEquals("session_required", store.cachedStatus(store.snapshot()).getString("state"));
        store.authenticated(TOKEN, "user1", "");
        var pending = store.consumeAuthentication(store.begin().state());
        var before = store.snapshot();
        // clear empties the token, ends earlier snapshots and voids pending tickets.
        store.clear();
        assertFalse(store.current(before));
        assertEquals("", store.snapshot().token());
        assertFalse(store.authenticatedIfCurrent(pending, TOKEN, "user1", ""));
    }

    @Test public void tamperedFileFailsToRead() throws Exception {
        store.authenticated(TOKEN, "user1", "");
        byte[] bytes = Files.readAllBytes(path);
        // Flipping one bit of the last byte makes the authenticated decryption fail on the next
        // read.
        bytes[bytes.length - 1] ^= 1;
        Files.write(path, bytes);
        assertThrows(AEADBadTagException.class, store::snapshot);
    }
}
