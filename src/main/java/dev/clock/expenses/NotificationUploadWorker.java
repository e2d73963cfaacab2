/*
 * Sends stored notification uploads for the current ledger scope as one batched POST and marks
 * only the receipted ones sent. schedule keeps a single job under JOB_ID that waits for any
 * network; onStartJob runs upload on a new thread and hands its result to jobFinished, where true
 * asks for another run. Server errors, receipts that do not match and IOException retry; failed
 * consent or scope checks and other errors stop.
 */
package dev.clock.expenses;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** 보관한 알림을 예산 안의 묶음으로 서버에 보내고, 영수증을 받은 것만 전송 완료로 표시합니다. */
public final class NotificationUploadWorker extends JobService {
    private static final int JOB_ID = 4107;

    public static void schedule(Context context) { schedule(context, false); }

    /** soon replaces a waiting job; otherwise a waiting job is kept. Both wait for a network. */
    public static void schedule(Context context, boolean soon) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Without soon, a job already waiting keeps its place instead of being replaced.
        if (!soon && scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationUploadWorker.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static void cancel(Context context) { context.getSystemService(JobScheduler.class).cancel(JOB_ID); }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> jobFinished(params, upload(this))).start();
        // true tells the scheduler the job goes on after this method returns.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }

    /** One run of the job; true asks the scheduler for another run. */
    static boolean upload(Context context) {
        PendingQueueRepository queue = new PendingQueueRepository(context);
        try {
            if (!NotificationCollectionConsent.allowed(context) || !queue.enabled()) return false;
            JSONObject scope = queue.scope();
            String accountId = scope.optString("accountId");
            String ledgerId = scope.optString("ledgerId");
            NativeSessionStore sessions = new NativeSessionStore(context);
            // A scope that is not ready, or a session that cannot prove it, stops without a retry.
            if (!scope.optBoolean("ready") || !sessions.provesScope(accountId, ledgerId)) return false;
            JSONArray items = new JSONArray();
            JSONObject envelope = new JSONObject().put("items", items);
            int kept = 0;
            // pendingUploads is oldest first, so when append reports the budget full the newer
            // remainder waits for the next run.
            for (JSONObject upload : queue.pendingUploads(accountId, ledgerId)) {
                try {
                    if (!NotificationUploadBudget.append(envelope, new JSONObject().put("id", upload.getString("id"))
                            .put("version", upload.getInt("version")).put("packageName", upload.optString("packageName"))
                            .put("postedAt", upload.optLong("postedAt")).put("title", upload.optString("title"))
                            .put("body", upload.optString("body")).put("truncated", upload.optBoolean("truncated")))) break;
                } catch (IllegalArgumentException tooLarge) {
                    // Too large to send alone: it stays stored and the page reads why.
                    kept++;
                    queue.error(tooLarge.getMessage());
                }
            }
            // Nothing fit, for example when every upload was too large alone, so no request is
            // made.
            if (items.length() == 0) return false;
            NativeHttpClient.Result result = new NativeHttpClient(sessions).request(new JSONObject()
                    .put("method", "POST").put("path", "/api/notifications/ingest").put("body", envelope.toString())
                    .put("headers", new JSONObject().put("X-Ledger-Account", accountId)));
            if (result.status() >= 500) return true;
            // Any other non-2xx status lands in the generic catch below, which records the error
            // and stops.
            if (result.status() / 100 != 2) throw new IllegalStateException();
            JSONArray receipts = new JSONObject(result.body()).optJSONArray("receipts");
            // Receipts that do not match the sent items leave everything pending and retry.
            if (!NotificationUploadReceipt.valid(items, receipts)) return true;
            // markSent's count still includes the too-large uploads counted in kept, so only a
            // surplus asks for another run: kept 1 with left 3 retries, left 1 does not.
            return queue.markSent(accountId, ledgerId, receipts) > kept;
        } catch (IOException offline) {
            return true;
        } catch (Exception error) {
            // Also reached by JSON errors, such as an unparsable response body.
            queue.error("알림 전송 확인 필요 · 장부 연결 확인");
            return false;
        }
    }
}
