/*
 * Keeps one sign-in session (token, account id, email, last status and ledger binding) in an
 * encrypted JSON file, plus any pending sign-in attempt. Every public method holds the static LOCK
 * and rereads the file, so each call works on the stored state. A sign-in runs begin, then
 * consumeAuthentication, then authenticatedIfCurrent or authenticated. Callers take a Snapshot and
 * pass it back to rememberStatus, cachedStatus or invalidateIfCurrent, which act only while that
 * snapshot's generation and token still match.
 */
package dev.clock.expenses;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class NativeSessionStore {
    private static final String ALIAS = "expense-native-session-aes-v1";
    /**
     * 10 × 60 × 1000 = 600,000 ms, so an attempt older than ten minutes is refused by
     * consumeAuthentication.
     */
    private static final long ATTEMPT_TTL = 10 * 60 * 1000L;
    private static final Object LOCK = new Object();
    private final EncryptedJsonFile file;
    private final NativeAuthenticationGuard authentication = new NativeAuthenticationGuard();
    /**
     * Held only in memory and never written to the file, so it starts at zero for each new store.
     * Every credential or binding change increments it, which makes earlier snapshots fail
     * current().
     */
    private long generation;

    public NativeSessionStore(Context context) {
        file = new EncryptedJsonFile(context, "native-session-v1.enc", ALIAS, 16384, "세션 저장 확인 필요");
    }

    public Snapshot snapshot() throws Exception {
        synchronized (LOCK) {
            JSONObject value = read();
            return new Snapshot(value.optString("token"), value.optString("accountId"), generation);
        }
    }

    public boolean current(Snapshot snapshot) throws Exception {
        synchronized (LOCK) {
            // A snapshot is current only if no increment has happened since it was taken and the
            // stored token is still the same string.
            return generation == snapshot.generation() && read().optString("token").equals(snapshot.token());
        }
    }

    /**
     * Stores a fresh state and verifier and returns the state with a challenge derived from the
     * verifier. A second call replaces any earlier attempt.
     */
    public Attempt begin() throws Exception {
        synchronized (LOCK) {
            authentication.begin();
            String verifier = random();
            String state = random();
            JSONObject value = read();
            value.put("attempt", new JSONObject()
                    .put("state", state)
                    .put("verifier", verifier)
                    .put("createdAt", System.currentTimeMillis()));
            write(value);
            // The challenge is the unpadded URL-safe Base64 of the verifier's SHA-256, so the
            // verifier that consume later releases can be checked against it.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new Attempt(state, Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
    }

    public String consume(String state) throws Exception {
        return consumeAuthentication(state).verifier();
    }

    public Authentication consumeAuthentication(String state) throws Exception {
        synchronized (LOCK) {
            JSONObject value = read();
            JSONObject attempt = value.optJSONObject("attempt");
            // The state comparison uses MessageDigest.isEqual, and state must not be null. A
            // missing createdAt reads as 0, so its age exceeds the TTL and counts as expired. On
            // failure the stored attempt stays in place.
            if (attempt == null || !MessageDigest.isEqual(
                    state.getBytes(StandardCharsets.US_ASCII),
                    attempt.optString("state").getBytes(StandardCharsets.US_ASCII))
                    || System.currentTimeMillis() - attempt.optLong("createdAt") > ATTEMPT_TTL) {
                throw new IllegalArgumentException("로그인 요청 만료 · 다시 연결");
            }
            String verifier = attempt.getString("verifier");
            // The attempt is removed before the verifier is returned, so each state can be
            // consumed at most once.
            value.remove("attempt");
            write(value);
            // The generation in the returned Authentication comes from the guard's ticket, not the
            // store's own counter. authenticatedIfCurrent hands it back to the guard's commit.
            return new Authentication(verifier, authentication.ticket());
        }
    }

    public void cancelAuthentication() throws Exception {
        synchronized (LOCK) {
            authentication.cancel();
            JSONObject value = read();
            value.remove("attempt");
            write(value);
        }
    }

    public boolean authenticatedIfCurrent(
            Authentication authentication,
            String token,
            String id,
            String email) throws Exception {
        synchronized (LOCK) {
            return this.authentication.commit(authentication.generation(),
                    () -> storeAuthenticated(token, id, email));
        }
    }

    public void authenticated(String token, String id, String email) throws Exception {
        synchronized (LOCK) {
            // Cancels any pending guarded sign-in before storing these credentials directly.
            authentication.cancel();
            storeAuthenticated(token, id, email);
        }
    }

    private void storeAuthenticated(String token, String id, String email) throws Exception {
        // The token must be 20 to 4096 characters from the URL-safe set, the id 1 to 200
        // characters, and the email at most 254 characters. The file is untouched when these
        // checks fail.
        if (!token.matches("[A-Za-z0-9_.~-]{20,4096}") || !id.matches("[A-Za-z0-9_-]{1,200}")
                || email.length() > 254) {
            throw new IllegalArgumentException("로그인 응답 확인 필요");
        }
        synchronized (LOCK) {
            JSONObject value = read();
            value.remove("attempt");
            // The previous account's binding and status are dropped so they cannot carry over to
            // the new account.
            value.remove("binding");
            value.remove("status");
            value.put("token", token).put("accountId", id).put("email", email);
            write(value);
            generation += 1;
        }
    }

    public void rememberStatus(JSONObject status, Snapshot snapshot) throws Exception {
        synchronized (LOCK) {
            // A stale snapshot makes the call a no-op, so a late reply for an old session cannot
            // overwrite newer state.
            if (!current(snapshot)) return;
            JSONObject value = read();
            if (!snapshot.token().isEmpty() && snapshot.accountId().equals(status.optString("accountId"))) {
                // The status is deep-copied through toString, so later changes to the caller's
                // object are not stored.
                value.put("status", new JSONObject(status.toString()));
            } else {
                value.remove("status");
            }
            // A binding is kept only for a connected status of the snapshot's own account whose
            // fileId is a string of 1 to 200 URL-safe characters and whose ledgerId passes
            // validScope. Only the ledgerId and account id are stored, never the fileId.
            if ("connected".equals(status.optString("state")) && snapshot.accountId().equals(status.optString("accountId"))) {
                JSONObject binding = status.optJSONObject("binding");
                if (binding == null || !(binding.opt("fileId") instanceof String) || !binding.optString("fileId").matches("[A-Za-z0-9_-]{1,200}")
                        || !PendingQueueRepository.validScope(binding.optString("ledgerId"))) {
                    value.remove("binding");
                } else {
                    value.put("binding", new JSONObject().put("ledgerId", binding.getString("ledgerId"))
                            .put("accountId", snapshot.accountId()));
                }
            } else {
                value.remove("binding");
            }
            write(value);
        }
    }

    public boolean provesScope(String accountId, String ledgerId) throws Exception {
        synchronized (LOCK) {
            JSONObject value = read();
            JSONObject binding = value.optJSONObject("binding");
            // All of these must hold: a non-empty token, a stored binding, and the given account
            // matching both the session and the binding, with the ledger matching too.
            return !value.optString("token").isEmpty() && binding != null
                    && value.optString("accountId").equals(accountId)
                    && accountId.equals(binding.optString("accountId"))
                    && ledgerId.equals(binding.optString("ledgerId"));
        }
    }

    public JSONObject cachedStatus(Snapshot snapshot) throws Exception {
        synchronized (LOCK) {
            if (!current(snapshot)) throw new IllegalStateException("계정 변경");
            JSONObject status = read().optJSONObject("status");
            // With no token, a synthetic offline "session_required" status is returned instead of
            // any stored one.
            if (snapshot.token().isEmpty()) return new JSONObject().put("configured", true)
                    .put("state", "session_required").put("offline", true);
            // Returns null when nothing is cached or the cache belongs to another account.
            if (status == null || !snapshot.accountId().equals(status.optString("accountId"))) return null;
            return new JSONObject(status.toString()).put("offline", true);
        }
    }

    public void clearBinding() throws Exception {
        synchronized (LOCK) {
            JSONObject value = read();
            value.remove("binding");
            value.remove("status");
            write(value);
            generation += 1;
        }
    }

    /**
     * When unauthorized is set, the credentials are dropped as well as the binding and status. The
     * returned snapshot carries the new generation.
     */
    public Snapshot invalidateIfCurrent(Snapshot snapshot, boolean unauthorized) throws Exception {
        synchronized (LOCK) {
            if (!current(snapshot)) return null;
            JSONObject value = read();
            if (unauthorized) {
                value.remove("token");
                value.remove("accountId");
                value.remove("email");
            }
            value.remove("binding");
            value.remove("status");
            write(value);
            generation += 1;
            return snapshot();
        }
    }

    public void clear() throws Exception {
        synchronized (LOCK) {
            authentication.cancel();
            write(new JSONObject());
            generation += 1;
        }
    }

    private static String random() {
        byte[] bytes = new byte[32];
        // 32 random bytes encode to 43 unpadded URL-safe Base64 characters.
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private JSONObject read() throws Exception {
        return file.read();
    }

    private void write(JSONObject value) throws Exception {
        file.write(value);
    }

    public record Snapshot(String token, String accountId, long generation) { }
    public record Attempt(String state, String challenge) { }
    public record Authentication(String verifier, long generation) { }
}
