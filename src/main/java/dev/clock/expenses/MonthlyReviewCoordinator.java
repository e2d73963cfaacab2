/*
 * Runs one on-device monthly review generation at a time: the input facts go to the Engine, and
 * the outcome goes to the Host as sentences plus a status string. An epoch counter, bumped on
 * every start, cancel and completed run, lets stale callbacks be recognised and dropped. The busy
 * flag rejects overlapping starts. Host.active is checked both before starting and when the
 * callback arrives, so a run whose account or ledger went inactive is cancelled rather than
 * reported.
 */
package dev.clock.expenses;

import java.util.List;

import org.json.JSONArray;

final class MonthlyReviewCoordinator {
    interface Engine {
        void generate(List<MonthlyReviewContract.Fact> facts, Callback callback);

        void cancel();
    }

    interface Callback {
        void complete(String output, String error);
    }

    interface Host {
        boolean active(String accountId, String ledgerId);

        void result(
                String requestId,
                String month,
                JSONArray sentences,
                String status
        );
    }

    private final Engine engine;
    private final Host host;
    private long epoch;
    private boolean busy;

    MonthlyReviewCoordinator(Engine engine, Host host) {
        this.engine = engine;
        this.host = host;
    }

    boolean busy() {
        return busy;
    }

    /**
     * Bumping epoch before engine.cancel means any callback from the current run is ignored, even
     * one the engine delivers during cancel.
     */
    void cancel() {
        ++epoch;
        if (busy) {
            engine.cancel();
        }
        busy = false;
    }

    boolean start(String requestId, MonthlyReviewContract.Input input) {
        // Returns false without changing any state; true means a result will reach the host unless
        // the run is cancelled or superseded first.
        if (busy || !host.active(input.accountId(), input.ledgerId())) return false;
        busy = true;
        final long id = ++epoch;
        try {
            engine.generate(input.facts(), (output, error) -> {
                // A cancelled or superseded run has a stale id, so its callback is dropped.
                if (id != epoch) return;
                if (!host.active(input.accountId(), input.ledgerId())) {
                    cancel();
                    return;
                }
                // Moving epoch on makes a second callback from the same run fail the check above.
                ++epoch;
                busy = false;
                JSONArray sentences;
                String status;
                try {
                    sentences = MonthlyReviewContract.sentences(output, input.facts());
                    status = "기기 AI 월 리뷰 완료";
                } catch (MonthlyReviewContract.Failure failure) {
                    sentences = new JSONArray();
                    status = rejectedStatus(
                            output,
                            error,
                            failure.kind(),
                            failure.lengthDetail()
                    );
                } catch (Exception ignored) {
                    // Any other exception is reported as an output-format failure with no length
                    // detail.
                    sentences = new JSONArray();
                    status = rejectedStatus(
                            output,
                            error,
                            MonthlyReviewContract.FailureKind.OUTPUT_FORMAT,
                            null
                    );
                }
                host.result(requestId, input.month(), sentences, status);
            });
        } catch (RuntimeException | LinkageError error) {
            // If the callback or a cancel already advanced epoch before the throw, no second
            // result is sent.
            if (id != epoch) return true;
            ++epoch;
            busy = false;
            host.result(requestId, input.month(), new JSONArray(), "기기 AI 사용 불가 · 기본 정리 유지");
        }
        return true;
    }

    private static String rejectedStatus(
            String output,
            String engineError,
            MonthlyReviewContract.FailureKind kind,
            MonthlyReviewContract.LengthDetail lengthDetail
    ) {
        // Blank output shows the engine's error, or a generic retry message when none was given.
        if (output == null || output.isBlank()) {
            return engineError == null || engineError.isEmpty()
                    ? "기기 AI가 설명을 만들지 못함 · 다시 시도 가능"
                    : engineError;
        }
        // This engine message is kept as-is for format failures instead of the contract's wording.
        if (kind == MonthlyReviewContract.FailureKind.OUTPUT_FORMAT
                && "기기 AI 설명이 끝까지 작성되지 않음 · 다시 시도 가능"
                .equals(engineError)) {
            return engineError;
        }
        return MonthlyReviewContract.failureMessage(kind, lengthDetail);
    }
}
