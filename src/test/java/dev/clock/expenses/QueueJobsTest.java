/*
 * Runs the notification queue end to end through a connected Page, the payment listener and the
 * upload job, which is scheduled as JobScheduler id 4107. collecting() grants consent and listener
 * access and then connects, which is expected to enable the queue. The tests then capture
 * payments, either directly or through the listener. After that they check three things: the
 * messages the Page receives, the ingests recorded by Backend, and whether job 4107 is pending.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import dev.clock.expenses.host.Backend;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {
    /**
     * Three approval texts with the amounts 12,300, 8,000 and 45,000 won. Tests find queue items
     * by these amounts, and PendingQueueRepositoryTest reuses the first one.
     */
    static final String[] PAID = {"신한카드(1234)승인 홍*동 12,300원 일시불 스타벅스",
        "신한카드(5678)승인 김*수 8,000원 일시불 CU편의점", "신한카드(4321)승인 이*영 45,000원 일시불 이마트"};
    final Application app = RuntimeEnvironment.getApplication();
    final PendingQueueRepository queue = new PendingQueueRepository(app);
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    /**
     * Grants notification-listener access through Robolectric's shadow NotificationManager rather
     * than through the settings screen.
     */
    void access() {
        shadowOf(app.getSystemService(NotificationManager.class))
            .setNotificationListenerAccessGranted(new ComponentName(app, PaymentNotificationListener.class), true);
    }

    Page collecting() throws Exception {
        NotificationCollectionConsent.set(app, true);
        access();
        Page page = Page.open().connect();
        assertTrue(queue.enabled());
        return page;
    }

    /**
     * Adding the text index to the current time gives the three captures distinct, increasing
     * postedAt values.
     */
    boolean capture(Page p, String pkg, String key, int text) throws Exception {
        return queue.captureUploadForScope(p.accountId, p.ledgerId, pkg, key, System.currentTimeMillis() + text, "신한카드", PAID[text], false);
    }

    static JSONArray refs(String... ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : ids) items.put(new JSONObject().put("id", id).put("version", 1));
        return items;
    }

    @Test public void pageReservesSavesConflictsAndExcludes() throws Exception {
        Page p = collecting();
        for (int i = 0; i < 3; i++) assertTrue(capture(p, "com.shinhan.card", "k5-" + i, i));
        // Advances the main looper by 1.8 s so the page receives the android.queue push that
        // follows the captures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        Map<Long, String> ids = new HashMap<>();
        JSONArray items = p.last("android.queue").getJSONArray("items");
        // The pushed order is not asserted, so ids are mapped by amount: a = 12,300, b = 8,000, c
        // = 45,000.
        for (int i = 0; i < items.length(); i++) ids.put(items.getJSONObject(i).getLong("amount"), items.getJSONObject(i).getString("id"));
        String a = ids.get(12300L), b = ids.get(8000L), c = ids.get(45000L);
        assertEquals(3, ids.size());
        p.send(p.ledger("ledger.reserve").put("items", refs(a, b)));
        // Both requested items come back reserved, with a (12,300) listed first.
        JSONArray reserved = p.last("android.reserved").getJSONArray("items");
        assertEquals(2, reserved.length());
        assertEquals(12300, reserved.getJSONObject(0).getLong("amount"));
        // A receipt for a removes it, and the following conflict for a and b can only return b to
        // the queue.
        p.send(p.ledger("ledger.receipt").put("items", refs(a)));
        p.send(p.ledger("ledger.conflict").put("items", refs(a, b)));
        items = p.last("android.queue").getJSONArray("items");
        assertEquals(2, items.length());
        // The two remaining items are c and b in no fixed order, so b is picked out by id.
        JSONObject back = items.getJSONObject(0).getString("id").equals(b) ? items.getJSONObject(0) : items.getJSONObject(1);
        assertEquals(b, back.getString("id"));
        // The conflict raised b's version from 1 to 2 and attached the "already saved, check on
        // the phone" reason.
        assertEquals(2, back.getInt("version"));
        assertEquals("이미 저장된 알림 · 폰에서 확인", back.getString("reason"));
        // Excludes c at its current version 1, so a native.queueExcluded reply is expected.
        p.send(p.ledger("native.queue.exclude").put("itemId", c).put("itemVersion", 1));
        assertNotNull(p.last("native.queueExcluded"));
        int sent = p.replies().size();
        p.send(p.ledger("android.requestQueue"));
        // requestQueue must produce exactly one reply, and its item list holds only b.
        assertEquals(sent + 1, p.replies().size());
        items = p.last("android.queue").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(b, items.getJSONObject(0).getString("id"));
    }

    /**
     * Builds a posted notification from the Shinhan package with uid 10001 and the current post
     * time.
     */
    StatusBarNotification posted(int id, String title, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification("com.shinhan.card", "com.shinhan.card", id, null, 10001, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test public void listenerCapturesPaymentsButNotCodes() throws Exception {
        collecting();
        // Cancels job 4107 first, so finding it pending later proves that the listener scheduled
        // it.
        NotificationUploadWorker.cancel(app);
        ServiceController<PaymentNotificationListener> listener = Robolectric.buildService(PaymentNotificationListener.class).create();
        // A verification-code notice from the same package must not be captured; only the payment
        // that follows is queued.
        listener.get().onNotificationPosted(posted(1, "[신한카드] 인증번호", "인증번호 [123456]을 입력해주세요"));
        listener.get().onNotificationPosted(posted(2, "신한카드", PAID[0]));
        // Polls up to 500 × 20 ms (10 s) for the job to appear rather than expecting it to be
        // scheduled at once.
        for (int i = 0; i < 500 && jobs.getPendingJob(4107) == null; i++) Thread.sleep(20);
        listener.destroy();
        assertNotNull(jobs.getPendingJob(4107));
        assertEquals(1, queue.pending().size());
        assertEquals(12300, queue.pending().get(0).getLong("amount"));
        assertEquals(1, queue.pendingUploadCount());
    }

    /**
     * Backend keeps ingests across tests, so results are filtered by package name.
     */
    static List<JSONObject> ingested(String pkg) {
        return Backend.ingested().stream().filter(item -> pkg.equals(item.optString("packageName"))).toList();
    }

    @Test public void uploadJobSendsAndRetriesWhileOffline() throws Exception {
        Page p = collecting();
        // A package name made unique with nanoTime keeps ingests from other runs out of the
        // counts.
        String pkg = "upload.card" + System.nanoTime();
        capture(p, pkg, "upload-0", 0);
        NotificationUploadWorker.cancel(app);
        NotificationUploadWorker.schedule(app);
        assertNotNull(jobs.getPendingJob(4107));
        // upload() returns false once everything has been sent; true means work is left to retry,
        // as at 232.
        assertFalse(NotificationUploadWorker.upload(app));
        assertEquals(1, ingested(pkg).size());
        // The ingested body has the card digits and the holder name replaced by placeholders.
        assertEquals("신한카드[카드]승인 [이름] 12,300원 일시불 스타벅스", ingested(pkg).get(0).getString("body"));
        p.send("{\"type\":\"native.notifications.status\",\"id\":\"s\"}");
        assertEquals(0, p.await("native.notificationsResult", "s").getInt("pendingUploads"));
        // While Backend is stopped, the new capture cannot be sent and stays counted as pending.
        Backend.stop();
        try {
            capture(p, pkg, "upload-1", 1);
            assertTrue(NotificationUploadWorker.upload(app));
            assertEquals(1, queue.pendingUploadCount());
        } finally {
            // Restarted in finally so that the rest of this test and later tests still have a
            // server.
            Backend.start();
        }
        // The retry sends the capture that was held back, bringing ingests to 2 and the pending
        // count to 0.
        assertFalse(NotificationUploadWorker.upload(app));
        assertEquals(2, ingested(pkg).size());
        assertEquals(0, queue.pendingUploadCount());
    }

    @Test public void consentDialogSettingsStatusAndOff() throws Exception {
        // This test connects without collecting(), so consent and listener access both start
        // unset.
        Page p = Page.open().connect();
        p.send("{\"type\":\"native.notifications.enable\",\"id\":\"on\",\"enabled\":true}");
        // Accepting the consent dialog records consent and then opens the system's
        // notification-listener settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(NotificationCollectionConsent.consented(app));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(p.activity).getNextStartedActivity().getAction());
        JSONObject status = p.await("native.notificationsResult", "on");
        // Before access is granted the status reads granted false, enabled false, requested true,
        // setupAsked true, with 0 pending uploads.
        assertEquals("false false true true 0", status.get("granted") + " " + status.get("enabled") + " "
            + status.get("requested") + " " + status.get("setupAsked") + " " + status.get("pendingUploads"));
        access();
        // With access granted, enabling again turns collection on and schedules job 4107.
        p.send("{\"type\":\"native.notifications.enable\",\"id\":\"again\",\"enabled\":true}");
        status = p.await("native.notificationsResult", "again");
        assertTrue(status.getBoolean("granted") && status.getBoolean("enabled"));
        assertNotNull(jobs.getPendingJob(4107));
        p.send("{\"type\":\"native.notifications.enable\",\"id\":\"off\",\"enabled\":false}");
        status = p.await("native.notificationsResult", "off");
        // Turning collection off clears both enabled and requested, disables the queue and cancels
        // the job.
        assertFalse(status.getBoolean("enabled") || status.getBoolean("requested"));
        assertFalse(queue.enabled());
        assertNull(jobs.getPendingJob(4107));
    }
}
