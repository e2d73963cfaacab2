package dev.clock.expenses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationUploadRetention {
  static final int MAX_RECEIPTS = 5000;
  static final long RETENTION_MS = 90L * 24L * 60L * 60L * 1000L;

  static boolean blocked(JSONObject inbox, String accountId, String ledgerId, long postedAt) {
    JSONObject floors = inbox.optJSONObject("uploadFloors");
    return floors != null && postedAt <= floors.optLong(owner(accountId, ledgerId), Long.MIN_VALUE);
  }

  static boolean prune(JSONObject inbox, long now) throws Exception {
    JSONArray uploads = inbox.optJSONArray("uploads");
    if (uploads == null) return false;
    List<JSONObject> sent = new ArrayList<>();
    for (int i = 0; i < uploads.length(); i++) {
      JSONObject upload = uploads.getJSONObject(i);
      if ("sent".equals(upload.optString("state"))) sent.add(upload);
    }
    sent.sort(Comparator.comparingLong(upload -> upload.optLong("postedAt")));
    Set<String> removed = new HashSet<>();
    JSONObject floors = inbox.optJSONObject("uploadFloors");
    if (floors == null) floors = new JSONObject();
    for (int i = 0; i < sent.size(); i++) {
      JSONObject upload = sent.get(i);
      long postedAt = upload.optLong("postedAt");
      boolean expired = postedAt < now - RETENTION_MS;
      if (i >= sent.size() - MAX_RECEIPTS && !expired) continue;
      removed.add(upload.getString("id") + ':' + upload.optInt("version"));
      String owner = owner(upload.getString("accountId"), upload.getString("ledgerId"));
      floors.put(owner, Math.max(floors.optLong(owner, Long.MIN_VALUE), postedAt));
    }
    if (removed.isEmpty()) return false;
    JSONArray retained = new JSONArray();
    for (int i = 0; i < uploads.length(); i++) {
      JSONObject upload = uploads.getJSONObject(i);
      if (!removed.contains(upload.optString("id") + ':' + upload.optInt("version"))) retained.put(upload);
    }
    inbox.put("uploads", retained).put("uploadFloors", floors);
    return true;
  }

  private static String owner(String accountId, String ledgerId) {
    return accountId + '\u0000' + ledgerId;
  }

  private NotificationUploadRetention() {}
}
