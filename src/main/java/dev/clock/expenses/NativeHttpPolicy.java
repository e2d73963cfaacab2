/*
 * Decides which backend paths a native call may reach, and builds the absolute URL by prefixing
 * ORIGIN. validate rejects absolute, authority-bearing, fragment-bearing or percent-encoded paths,
 * picks the GET or POST set, allows a query only on two GET paths with fixed patterns, and limits
 * body size.
 */
package dev.clock.expenses;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

/** Worker 호출의 allow-list를 Android Java에서 적용한다. */
public final class NativeHttpPolicy {
    private NativeHttpPolicy() {}

    /**
     * 11 × 1,048,576 bytes; NativeHttpClient applies this cap to both request and response bodies.
     */
    public static final int MAX_BYTES = 11_534_336;
    /**
     * A system property overrides the default origin.
     */
    public static final String ORIGIN = System.getProperty("dev.clock.expenses.origin", "https://app-backend.example");
    private static final Set<String> GET = Set.of(
            "/api/status",
            "/api/drive/files",
            "/api/drive/current",
            "/api/drive/file",
            "/api/reviews/monthly/status",
            "/api/notifications/queue");
    private static final Set<String> POST = Set.of(
            "/api/drive/save",
            "/api/drive/adopt",
            "/api/auth/logout",
            "/api/auth/disconnect",
            "/api/reviews/monthly",
            "/api/reviews/monthly/settings",
            "/api/notifications/ingest",
            "/api/notifications/reserve",
            "/api/notifications/ack",
            "/api/notifications/exclude");

    /** 통과한 정규 URL만 반환한다. 쿼리 문자열은 해당 GET 정책이 허용한 항목만 인정한다. */
    public static String validate(String path, String method, String body) {
        // URI.create throws IllegalArgumentException on a string it cannot parse.
        URI uri = URI.create(path);
        // getPath decodes escapes while getRawPath keeps them, so "/api/%73tatus" is rejected
        // instead of matching "/api/status".
        if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null
                || !uri.getPath().equals(uri.getRawPath()) || !path.startsWith("/") || path.startsWith("//"))
            throw new IllegalArgumentException("허용하지 않은 요청");
        // Any method other than GET or POST gets an empty set and is always rejected.
        Set<String> paths = "GET".equals(method) ? GET : "POST".equals(method) ? POST : Collections.emptySet();
        if (!paths.contains(uri.getPath())) throw new IllegalArgumentException("허용하지 않은 요청");
        // The query order is fixed: "ledgerId=abc&includeTiming=1" passes, but
        // "includeTiming=1&ledgerId=abc" throws.
        if (uri.getRawQuery() != null && !("/api/drive/file".equals(uri.getPath())
                && uri.getRawQuery().matches("id=[A-Za-z0-9_%.-]{1,500}"))
                && !("/api/notifications/queue".equals(uri.getPath())
                && uri.getRawQuery().matches("ledgerId=[A-Za-z0-9_-]{1,200}(?:&includeTiming=1)?")))
            throw new IllegalArgumentException("요청 주소 확인 필요");
        // A GET may carry no body, though an empty string is accepted.
        if (("GET".equals(method) && body != null && !body.isEmpty())
                || (body != null && body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES))
            throw new IllegalArgumentException("요청 크기 확인 필요");
        // The original path is returned with its query intact.
        return ORIGIN + path;
    }
}
