/*
 * Sorts queued notification JSON objects newest first and copies their valid timing fields. Both
 * rely on time(), which treats any missing or malformed timestamp as 0.
 */
package dev.clock.expenses;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class NotificationQueueOrder {
    /**
     * 100,000,000 days in milliseconds; larger values are treated as invalid.
     */
    private static final long MAX_TIME = 8_640_000_000_000_000L;

    private static long time(JSONObject item, String key) {
        Object value = item.opt(key);
        if (!(value instanceof Number number)) return 0L;
        long millis = number.longValue();
        // Only positive whole numbers up to MAX_TIME are accepted. For example, 1.5 gives
        // longValue 1, and since 1.5 ≠ 1 the result is 0.
        return millis > 0 && millis <= MAX_TIME && number.doubleValue() == millis ? millis : 0L;
    }

    private static String day(JSONObject item) {
        String explicit = item.optString("date", "");
        // A value that matches the pattern but is not a real date, such as month 13, makes parse
        // throw and falls back to the timestamps.
        if (explicit.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            try {
                return LocalDate.parse(explicit).toString();
            } catch (RuntimeException ignored) {
            }
        }
        long millis = time(item, "postedAt");
        if (millis == 0) millis = time(item, "receivedAt");
        // Timestamps become a calendar day at a fixed UTC+9 offset. With no usable date or
        // timestamp the day is "".
        return millis <= 0 ? ""
                : Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofHours(9)).toLocalDate().toString();
    }

    private static int compare(JSONObject left, JSONObject right) {
        // ISO day strings order like dates, so swapping the arguments puts newer days first. An
        // empty day sorts after every real day.
        int newerDay = day(right).compareTo(day(left));
        if (newerDay != 0) return newerDay;
        int posted = Long.compare(time(right, "postedAt"), time(left, "postedAt"));
        if (posted != 0) return posted;
        int received = Long.compare(time(right, "receivedAt"), time(left, "receivedAt"));
        if (received != 0) return received;
        // Within the same times, ids ascend, so the result does not depend on input order.
        return left.optString("id").compareTo(right.optString("id"));
    }

    static List<JSONObject> recentFirst(List<JSONObject> items) {
        // The input list is copied, so the caller's list keeps its order.
        List<JSONObject> sorted = new ArrayList<>(items);
        sorted.sort(NotificationQueueOrder::compare);
        return sorted;
    }

    static void addTiming(JSONObject source, JSONObject target) throws Exception {
        for (String key : new String[] {"postedAt", "receivedAt"}) {
            long millis = time(source, key);
            // Missing or invalid times are left out of the target instead of being written as 0.
            if (millis > 0) target.put(key, millis);
        }
    }
}
