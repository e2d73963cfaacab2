package dev.clock.expenses;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationUploadBudget {
  static final int MAX_ITEMS = 20;
  static final int MAX_BYTES = 131_072;

  // Add one encoded item and roll it back when the complete request would exceed MAX_BYTES.
  // Returning false means the caller should prepare a smaller request; an item that cannot fit
  // into an empty request is reported as an error.
  static boolean append(JSONObject envelope, JSONObject item) throws Exception {
    JSONArray items = envelope.getJSONArray("items");
    if (items.length() >= MAX_ITEMS) return false;
    items.put(item);
    // This measures the whole serialized request in UTF-8 bytes, not chars.
    if (envelope.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES) return true;
    // Rolling back leaves the envelope unchanged whenever false is returned.
    items.remove(items.length() - 1);
    // Only an item too large to send alone throws.
    if (items.length() == 0) {
      throw new IllegalArgumentException("알림 전송 크기 확인 필요 · 원문 보관 중");
    }
    return false;
  }

  private NotificationUploadBudget() {}
}
