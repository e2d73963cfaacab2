/*
 * Validates server receipts for an upload batch. Both arrays must be present, sent must hold 1 to
 * MAX_ITEMS entries with unique id:version keys, and receipts may not outnumber sent. Each receipt
 * needs a string id and a whole positive version, must be unique, and must match a sent key.
 * Receipts may cover a subset of the batch, and malformed entries throw and yield false.
 */
package dev.clock.expenses;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationUploadReceipt {
  static boolean valid(JSONArray sent, JSONArray receipts) {
    if (sent == null || receipts == null || sent.length() < 1
        || sent.length() > NotificationUploadBudget.MAX_ITEMS
        || receipts.length() > sent.length()) {
      return false;
    }
    try {
      Set<String> requested = new HashSet<>();
      Set<String> accepted = new HashSet<>();
      for (int i = 0; i < sent.length(); i++) {
        JSONObject upload = sent.getJSONObject(i);
        if (!requested.add(upload.getString("id") + ':' + upload.getInt("version"))) return false;
      }
      for (int i = 0; i < receipts.length(); i++) {
        JSONObject receipt = receipts.getJSONObject(i);
        if (!(receipt.opt("id") instanceof String)
            || !(receipt.opt("version") instanceof Number version)) return false;
        // 3.0 passes as 3, while 2.5 and values outside int range differ after intValue and are
        // rejected.
        if (version.doubleValue() != version.intValue()
            || version.intValue() < 1
            || !accepted.add(receipt.getString("id") + ':' + version.intValue())) return false;
      }
      return requested.containsAll(accepted);
    } catch (Exception e) {
      return false;
    }
  }

  private NotificationUploadReceipt() {}
}
