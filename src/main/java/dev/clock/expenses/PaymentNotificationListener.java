/*
 * Android notification listener that turns payment-like notifications into pending uploads. Each
 * posted notification is checked against the enabled switch, consent, its own package and the
 * ledger scope stored by PendingQueueRepository. Its extracted texts then go through
 * NotificationCandidatePolicy, and each accepted text is stored on a one-thread background worker.
 * A successful store schedules NotificationUploadWorker. On connect, the notifications already
 * showing are replayed through the same path.
 */
package dev.clock.expenses;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PaymentNotificationListener extends NotificationListenerService {
    /**
     * One thread drains a queue of at most 100 tasks. A full queue makes execute throw, which the
     * loop below reports instead of crashing.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(100));
    private PendingQueueRepository queue;
    public static volatile boolean connected;

    @Override public void onCreate() {
        super.onCreate();
        queue = new PendingQueueRepository(this);
    }

    @Override public void onListenerConnected() {
        connected = true;
        try {
            // Replays the notifications already on screen, so ones posted while disconnected can
            // still be captured. Repeats rely on the dedupe key.
            for (StatusBarNotification notification : getActiveNotifications()) {
                onNotificationPosted(notification);
            }
        } catch (RuntimeException error) {
            queue.error("알림 목록 확인 필요");
        }
    }

    @Override public void onListenerDisconnected() { connected = false; }

    @Override public void onDestroy() {
        connected = false;
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null || !queue.enabled()) return;
        if (!NotificationCollectionConsent.allowed(this)) return;
        if (getPackageName().equals(notification.getPackageName())) return;
        String accountId;
        String ledgerId;
        long startedAt;
        try {
            // A missing accountId or ledgerId throws, which is reported as a ledger-link error. A
            // missing captureAfter means 0, so no start-time limit is passed on.
            JSONObject scope = queue.scope();
            if (!scope.optBoolean("ready")) return;
            accountId = scope.getString("accountId");
            ledgerId = scope.getString("ledgerId");
            startedAt = scope.optLong("captureAfter", 0);
        } catch (Exception error) {
            queue.error("장부 연결 확인 필요");
            return;
        }
        Notification platform = notification.getNotification();
        // Group summaries are skipped, so only the notifications inside the group are read.
        if (platform == null || (platform.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        String packageName = notification.getPackageName();
        String baseKey = notification.getKey();
        for (NotificationTextExtractor.Text text : NotificationTextExtractor.extract(
                packageName, platform, notification.getPostTime(), startedAt)) {
            if (!NotificationCandidatePolicy.shouldUpload(
                    packageName, text.title(), text.body())) continue;
            // A single notification can yield several texts, so the suffix keeps their keys apart.
            String dedupeKey = baseKey + text.identitySuffix();
            try {
                worker.execute(() -> {
                    try {
                        if (queue.captureUploadForScope(accountId, ledgerId, packageName,
                                dedupeKey, text.postedAt(), text.title(), text.body(), text.truncated())) {
                            // Scheduled only when captureUploadForScope returns true.
                            NotificationUploadWorker.schedule(this);
                        }
                    } catch (Exception error) {
                        queue.error("알림 보관 실패 · 저장 공간 확인");
                    }
                });
            } catch (RuntimeException error) {
                queue.error("알림 보관 대기 한도 · 앱 열어 확인");
            }
        }
    }
}
