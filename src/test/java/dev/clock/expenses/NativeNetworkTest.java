/*
 * Drives NativeNetwork with a one-thread executor that queues at most two tasks, a timer that
 * records commands instead of scheduling them and counts disarms, and a manual clock. Tasks
 * release running when they start and then block on gate, so each test decides when work ends.
 * Every delivery lands in done as key=result or key=ExceptionName.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;

public class NativeNetworkTest {
    private final List<Runnable> timers = new ArrayList<>();
    private final AtomicInteger disarmed = new AtomicInteger();
    private final AtomicLong now = new AtomicLong();
    private final BlockingQueue<String> done = new LinkedBlockingQueue<>();
    private final Semaphore gate = new Semaphore(0);
    private final Semaphore running = new Semaphore(0);
    /**
     * Capacity is one running plus two queued, so a fourth submit is rejected; 1000 is the
     * deadline in clock units.
     */
    private final NativeNetwork network = new NativeNetwork(new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2)),
            (delay, command) -> { timers.add(command); return disarmed::incrementAndGet; }, now::get, 1000);

    private void submit(String key, NativeNetwork.Task<String> task) {
        network.submit(key, task, (result, failure, request) -> done.add(key + "=" + (failure == null ? result : failure.getClass().getSimpleName())));
    }

    private void submit(String key) { submit(key, request -> { running.release(); gate.acquireUninterruptibly(); return key; }); }

    private String next() throws InterruptedException { return done.poll(5, TimeUnit.SECONDS); }

    @After public void close() { network.close(); }

    @Test public void cancelDeliversNothingAndFreesTheKey() throws Exception {
        submit("a");
        assertThrows(IllegalArgumentException.class, () -> submit("a"));
        running.acquire();
        // The cancelled run delivers nothing even when released, and its key is free at once.
        network.cancel("a");
        submit("a");
        gate.release(9);
        assertEquals("a=a", next());
    }

    @Test public void deadlineReportsStoppedOnce() throws Exception {
        submit("a", request -> { request.attach(() -> done.add("cut")); running.release(); gate.acquireUninterruptibly(); return "a"; });
        running.acquire();
        // Firing the recorded timer runs the attached callback first, then delivers Stopped
        // exactly once.
        timers.get(0).run();
        assertEquals("cut", next());
        assertEquals("a=Stopped", next());
        gate.release(9);
        // The clock reaches the deadline during the task, so its returned result is replaced by
        // Stopped.
        submit("late", request -> { now.set(1000); return "late"; });
        assertEquals("late=Stopped", next());
    }

    @Test public void cancelPrefixCancelsOnlyMatchingKeys() throws Exception {
        submit("a:1");
        submit("a:2");
        submit("b");
        running.acquire();
        // Both the running a:1 and the queued a:2 are dropped, so b is the first delivery.
        network.cancelPrefix("a:");
        gate.release(9);
        assertEquals("b=b", next());
    }

    @Test public void rejectionWhenQueueIsFullFreesTheSlot() throws Exception {
        submit("1");
        submit("2");
        submit("3");
        assertThrows(RejectedExecutionException.class, () -> submit("4"));
        // The rejected task's timer was disarmed; cancelling the queued 2 frees its slot for 4,
        // and 2 never delivers.
        assertEquals(1, disarmed.get());
        network.cancel("2");
        submit("4");
        gate.release(9);
        assertEquals(List.of("1=1", "3=3", "4=4"), List.of(next(), next(), next()));
    }
}
