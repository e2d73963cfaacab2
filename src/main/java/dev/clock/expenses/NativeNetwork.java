/*
 * Runs keyed network tasks on a fixed two-thread pool with a 32-slot queue, giving each task its
 * own Request deadline and a scheduled expiry. submit registers the key in pending, rejects
 * duplicates, and then start schedules expiry before enqueueing. Completion, expiry and cancel
 * race through the delivered flag, so the completion callback runs at most once, and cancel
 * suppresses it. Request is the shared deadline and cancellation token: check, timeout, a
 * swappable disconnect hook, and commit under its lock.
 */
package dev.clock.expenses;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * Worker 호출을 두 개의 내부 스레드에서 마감 시간과 취소 계약을 지켜 실행한다.
 */
final class NativeNetwork implements AutoCloseable {
    static final long DEADLINE_MS = 30_000;
    private static final int POOL = 2;
    /**
     * With 2 × 16 = 32 queued tasks, pool.execute throws RejectedExecutionException.
     */
    private static final int QUEUE = POOL * 16;
    private final ThreadPoolExecutor pool;
    private final Timer timer;
    private final ScheduledThreadPoolExecutor scheduler;
    private final LongSupplier clock;
    private final long budgetMs;
    private final Map<String, Work<?>> pending = new ConcurrentHashMap<>();

    @FunctionalInterface
    interface Cancellation { void cancel(); }

    @FunctionalInterface
    interface Timer { Cancellation after(long delayMs, Runnable command); }

    NativeNetwork() {
        pool = new ThreadPoolExecutor(POOL, POOL, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(QUEUE));
        scheduler = new ScheduledThreadPoolExecutor(1);
        // Cancelled expiry timers leave the scheduler queue at once instead of waiting out their
        // delay.
        scheduler.setRemoveOnCancelPolicy(true);
        timer = (delay, command) -> {
            ScheduledFuture<?> future = scheduler.schedule(command, delay, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        };
        clock = () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        budgetMs = DEADLINE_MS;
    }

    NativeNetwork(ThreadPoolExecutor pool, Timer timer, LongSupplier clock, long budgetMs) {
        this.pool = pool;
        this.timer = timer;
        this.clock = clock;
        this.budgetMs = budgetMs;
        // With a null scheduler, close skips its shutdown.
        scheduler = null;
    }

    static final class Stopped extends IOException { Stopped() { super("앱 요청 취소·시간 초과"); } }

    static final class Request {
        private final LongSupplier clock;
        private final long deadline;
        private Runnable disconnect;
        /**
         * Only cancel sets stopped, and nothing clears it.
         */
        private boolean stopped;

        Request(LongSupplier clock, long budgetMs) {
            this.clock = clock;
            deadline = clock.getAsLong() + budgetMs;
        }

        synchronized void check() throws Stopped {
            // The difference form stays correct even if the millisecond clock wraps.
            if (stopped || deadline - clock.getAsLong() <= 0) throw new Stopped();
        }

        synchronized boolean active() { return !stopped && deadline - clock.getAsLong() > 0; }

        synchronized int timeout(int socketTimeoutMs) throws Stopped {
            check();
            long remaining = deadline - clock.getAsLong();
            // The result is clamped to the range 1 to socketTimeoutMs; check has already ensured
            // remaining is positive.
            return (int) Math.max(1, Math.min(socketTimeoutMs, remaining));
        }

        synchronized void attach(Runnable command) throws Stopped {
            check();
            disconnect = command;
        }

        synchronized void detach() { disconnect = null; }

        /**
         * The task runs while holding the lock, so cancel blocks until it returns.
         */
        synchronized <T> T commit(Task<T> task) throws Exception {
            check();
            return task.run(this);
        }

        /**
         * The hook runs outside the lock, and its RuntimeExceptions are swallowed so cancellation
         * still completes.
         */
        void cancel() {
            Runnable current;
            synchronized (this) {
                stopped = true;
                current = disconnect;
                disconnect = null;
            }
            if (current != null) try { current.run(); } catch (RuntimeException ignored) {}
        }
    }

    interface Task<T> { T run(Request request) throws Exception; }
    interface Completion<T> { void complete(T result, Exception failure, Request request); }

    private final class Work<T> {
        final String key;
        final Task<T> task;
        final Completion<T> completed;
        final AtomicBoolean delivered = new AtomicBoolean();
        /**
         * The budget starts at construction, so time spent queued counts against the deadline.
         */
        final Request request = new Request(clock, budgetMs);
        final FutureTask<Void> future;
        volatile Cancellation expiry;

        Work(String key, Task<T> task, Completion<T> completed) {
            this.key = key;
            this.task = task;
            this.completed = completed;
            future = new FutureTask<>(() -> {
                T result = null;
                Exception failure = null;
                try {
                    // Work that expired while queued never starts.
                    request.check();
                    result = task.run(request);
                    request.check();
                } catch (Exception error) {
                    failure = error;
                }
                finish(result, failure);
                return null;
            });
        }

        synchronized void start() {
            // The expiry timer is scheduled before enqueueing so queued work also times out. It
            // stops the request, interrupts or dequeues the future, and delivers Stopped.
            expiry = timer.after(budgetMs, () -> {
                request.cancel();
                future.cancel(true);
                pool.remove(future);
                finish(null, new Stopped());
            });
            // If expiry already delivered, for example with a zero budget, the task is not
            // enqueued.
            if (delivered.get()) {
                expiry.cancel();
                return;
            }
            // 큐가 찬 작업은 RejectedExecution을 호출자에게 즉시 전달한다. 그래서 사전 pending
            // 등록은 성공 후에만 공개 pending 맵에 남긴다.
            pool.execute(future);
        }

        void finish(T result, Exception failure) {
            if (!delivered.compareAndSet(false, true)) return;
            // remove(key, this) leaves a newer Work submitted under the same key untouched.
            pending.remove(key, this);
            Cancellation current = expiry;
            if (current != null) current.cancel();
            completed.complete(result, failure, request);
        }

        synchronized void cancel() {
            // Setting delivered without calling completed means a cancelled caller receives no
            // callback.
            delivered.set(true);
            request.cancel();
            pending.remove(key, this);
            Cancellation current = expiry;
            if (current != null) current.cancel();
            future.cancel(true);
            pool.remove(future);
        }
    }

    /** pending 슬롯은 완료 콜백 전에 비워 재요청을 허용한다. */
    <T> void submit(String key, Task<T> task, Completion<T> completed) {
        Work<T> work = new Work<>(key, task, completed);
        // A duplicate key throws before anything is scheduled.
        if (pending.putIfAbsent(key, work) != null) throw new IllegalArgumentException("중복 앱 요청");
        try {
            work.start();
        } catch (RuntimeException failure) {
            // On rejection, such as a full queue, cancel clears the pending entry and the timer
            // before the exception reaches the caller.
            work.cancel();
            throw failure;
        }
    }

    void cancel(String key) {
        Work<?> current = pending.get(key);
        if (current != null) current.cancel();
    }

    void cancelPrefix(String prefix) {
        for (Map.Entry<String, Work<?>> entry : pending.entrySet())
            if (entry.getKey().startsWith(prefix)) entry.getValue().cancel();
    }

    @Override public void close() {
        // The empty prefix matches every pending key.
        cancelPrefix("");
        pool.shutdownNow();
        if (scheduler != null) scheduler.shutdownNow();
    }
}
