/*
 * Checks NativeHttpPolicy.validate, which turns a path, method and body into a URL under ORIGIN or
 * throws IllegalArgumentException. The exception carries one of three messages: one for a path or
 * method not allowed, one for a query of the wrong shape, and one for body size.
 */
package dev.clock.expenses;

import static dev.clock.expenses.NativeHttpPolicy.MAX_BYTES;
import static dev.clock.expenses.NativeHttpPolicy.ORIGIN;
import static dev.clock.expenses.NativeHttpPolicy.validate;
import static org.junit.Assert.*;

import org.junit.Test;

public class NativeHttpPolicyTest {
    /**
     * The path doubles as the assertion message, so a failing loop case names itself.
     */
    private static void refused(String message, String path, String method, String body) {
        assertEquals(path, message, assertThrows(IllegalArgumentException.class, () -> validate(path, method, body)).getMessage());
    }

    @Test public void allowsEachPathOnlyForItsMethod() {
        assertEquals(ORIGIN + "/api/status", validate("/api/status", "GET", ""));
        assertEquals(ORIGIN + "/api/drive/save", validate("/api/drive/save", "POST", "{}"));
        refused("허용하지 않은 요청", "/api/status", "POST", null);
        refused("허용하지 않은 요청", "/api/drive/save", "GET", null);
        refused("허용하지 않은 요청", "/api/drive/save", "PUT", null);
    }

    @Test public void rejectsPathsThatCouldLeaveTheOrigin() {
        // Absolute, protocol-relative, triple-slash, fragment and percent-encoded paths are all
        // refused rather than normalised.
        for (String path : new String[] {"https://evil.example/api/status", "//evil.example/api/status", "///api/status", "/api/status#x", "/api/%73tatus"})
            refused("허용하지 않은 요청", path, "GET", null);
    }

    @Test public void acceptsOnlyTheTwoQueryShapes() {
        assertEquals(ORIGIN + "/api/drive/file?id=a%2Fb.c", validate("/api/drive/file?id=a%2Fb.c", "GET", null));
        validate("/api/notifications/queue?ledgerId=a1&includeTiming=1", "GET", null);
        // Query parameters must come in one fixed order and only on their own path.
        for (String path : new String[] {"/api/notifications/queue?includeTiming=1&ledgerId=a1", "/api/drive/file?ledgerId=a1", "/api/status?id=a"})
            refused("요청 주소 확인 필요", path, "GET", null);
    }

    @Test public void limitsBodies() {
        validate("/api/drive/save", "POST", "a".repeat(MAX_BYTES));
        // A GET with any body fails the size check.
        refused("요청 크기 확인 필요", "/api/status", "GET", "{}");
        // Size counts UTF-8 bytes: each of these characters takes three, so MAX_BYTES/3+1 of them
        // exceed MAX_BYTES.
        refused("요청 크기 확인 필요", "/api/drive/save", "POST", "가".repeat(MAX_BYTES / 3 + 1));
    }
}
