/*
 * Wraps the ML Kit on-device generative model for three jobs: a feature status check, a model
 * download with byte progress, and monthly review text generation from a list of facts. Each job
 * goes through run, which executes the future on one worker thread and posts the outcome to the
 * main looper, where it is dropped if epoch has moved since the job began. epoch and foreground
 * are only read and changed on the main thread, so they need no lock. monthlyReview refuses to
 * start until setForeground(true) has been called.
 */
package dev.clock.expenses;

import android.content.Context;
import android.os.Handler;

import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.FeatureStatus;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.GenerativeModel;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Runs Gemini Nano off the main thread and reports on the main thread. Calls come from the main
 * thread; cancel, leaving the foreground and close advance epoch, so a stopped job reports nothing.
 */
final class ForegroundNanoParser {
    interface Progress {
        void update(String state, long done, long total);
    }

    private final Handler main;
    private final GenerativeModel model = Generation.INSTANCE.getClient();
    private final GenerativeModelFutures futures = GenerativeModelFutures.from(model);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Job generation: each job copies it at start and compares it on delivery, so a job started at
     * 3 is silenced once cancel makes it 4.
     */
    private long epoch;
    private boolean foreground;

    ForegroundNanoParser(Context context) {
        main = new Handler(context.getMainLooper());
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
        // Only leaving bumps epoch; coming back to the foreground does not revive jobs silenced on
        // the way out.
        if (!foreground) epoch++;
    }

    void checkAvailability(Progress progress) {
        run(futures::checkStatus, (status, error) ->
                progress.update(error == null ? state(status) : "unavailable", 0, 0));
    }

    void downloadModel(Progress progress) {
        long id = epoch;
        // A one-element array lets the callback and the completion lambda share the total, since a
        // captured local cannot be reassigned.
        long[] total = {0};
        DownloadCallback callback = new DownloadCallback() {
            @Override public void onDownloadStarted(long bytesToDownload) {
                total[0] = bytesToDownload;
                onDownloadProgress(0);
            }

            @Override public void onDownloadProgress(long totalBytesDownloaded) {
                // Read before posting, so each update carries the total known at this callback.
                long size = total[0];
                main.post(() -> {
                    if (id == epoch) progress.update("downloading", totalBytesDownloaded, size);
                });
            }

            // The final state reaches progress through the completion lambda given to run below.
            @Override public void onDownloadCompleted() {
            }

            @Override public void onDownloadFailed(GenAiException e) {
            }
        };
        // On success done equals total, which reports 0 of 0 if onDownloadStarted never ran.
        run(() -> futures.download(callback), (done, error) ->
                progress.update(error == null ? "available" : "unavailable", total[0], total[0]));
    }

    void monthlyReview(List<MonthlyReviewContract.Fact> facts, MonthlyReviewCoordinator.Callback callback) {
        if (!foreground) {
            callback.complete(null, "기기 AI는 앱 화면에서만 사용 가능");
            return;
        }
        StringBuilder prompt = new StringBuilder("아래 근거마다 한국어 문장 하나씩, 모두 한 개에서 네 개까지 써 줘. "
                + "숫자·금액·비율·개인정보는 쓰지 말고, '입니다/습니다' 대신 '~함/~음'으로 끝내. "
                + "근거에 없는 내용은 넣지 마. 다른 말 없이 이 JSON만 답해: "
                + "{\"sentences\":[{\"factId\":\"근거 id\",\"text\":\"문장\"}]}\n근거:\n");
        for (MonthlyReviewContract.Fact fact : facts) {
            String brief = MonthlyReviewWritingBrief.create(fact);
            // A null brief falls back to the fact's own text.
            prompt.append("- ").append(fact.id()).append(": ").append(brief == null ? fact.text() : brief).append('\n');
        }
        run(() -> futures.generateContent(prompt.toString()), (response, error) -> {
            // Only the first candidate is used; a failed future or null text takes the failure
            // message.
            String output = error == null ? response.getCandidates().get(0).getText() : null;
            // Output is passed on even when completeEnvelope rejects it, paired with the
            // unfinished message, so the callback still sees the text.
            if (output == null) callback.complete(null, "기기 AI 설명 생성 실패 · 다시 시도 가능");
            else callback.complete(output, MonthlyReviewContract.completeEnvelope(output)
                    ? null : "기기 AI 설명이 끝까지 작성되지 않음 · 다시 시도 가능");
        });
    }

    /**
     * Only silences deliveries; work already on the worker keeps running.
     */
    void cancel() {
        epoch++;
    }

    void close() {
        // epoch moves first so outcomes already queued on the main thread are dropped.
        epoch++;
        foreground = false;
        worker.shutdown();
        model.close();
    }

    private <T> void run(AsyncCallable<T> call, BiConsumer<T, Throwable> done) {
        long id = epoch;
        // main::post as the callback executor makes onSuccess and onFailure run on the main
        // thread, where epoch is compared.
        Futures.addCallback(Futures.submitAsync(call, worker), new FutureCallback<T>() {
            @Override public void onSuccess(T value) {
                if (id == epoch) done.accept(value, null);
            }

            @Override public void onFailure(Throwable error) {
                if (id == epoch) done.accept(null, error);
            }
        }, main::post);
    }

    private static String state(int status) {
        return switch (status) {
            case FeatureStatus.AVAILABLE -> "available";
            case FeatureStatus.DOWNLOADABLE -> "downloadable";
            case FeatureStatus.DOWNLOADING -> "downloading";
            // Any status other than the three named ones maps to unavailable.
            default -> "unavailable";
        };
    }
}
