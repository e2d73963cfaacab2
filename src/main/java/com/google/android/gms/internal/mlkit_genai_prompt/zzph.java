/*
 * Adds a listenable layer over a ScheduledExecutorService. The delegate goes to zzpd for ordinary
 * execution and is also kept in zza for scheduling. Each schedule call first wraps the work in a
 * task object, schedules that wrapper on the delegate, and returns a zzpf built from the wrapper
 * and the delegate's ScheduledFuture. One-shot schedules use zzpm wrappers and the periodic ones
 * use zzpg.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import androidx.webkit.WebViewAssetLoader$$ExternalSyntheticBackport0;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps another {@link ScheduledExecutorService} so that its scheduled tasks are listenable.
 */
final class zzph
        extends zzpd
        implements ScheduledExecutorService, zzpc, AutoCloseable {
        final ScheduledExecutorService zza;

        /**
         * The same delegate serves both paths, so plain submissions and scheduled work share one
         * underlying executor.
         */
        zzph(ScheduledExecutorService delegate) {
                super(delegate);
                this.zza = delegate;
        }

        @Override
        public final ScheduledFuture schedule(
                Runnable command, long delay, TimeUnit unit) {
                // The delegate runs the wrapper, not the raw command. The returned zzpf pairs that
                // same zzpm instance with the delegate's ScheduledFuture.
                zzpm future = zzpm.zza(command, null);
                ScheduledFuture scheduled = zza.schedule(future, delay, unit);
                return new zzpf(future, scheduled);
        }

        @Override
        public final ScheduledFuture schedule(
                Callable callable, long delay, TimeUnit unit) {
                zzpm task = new zzpm(callable);
                ScheduledFuture scheduled = zza.schedule(task, delay, unit);
                return new zzpf(task, scheduled);
        }

        @Override
        public final ScheduledFuture scheduleAtFixedRate(
                Runnable command, long initialDelay, long period, TimeUnit unit) {
                // Timing stays with the delegate, since initialDelay, period and unit pass through
                // unchanged. Only the runnable is swapped for a zzpg wrapper.
                zzpg task = new zzpg(command);
                ScheduledFuture scheduled = zza.scheduleAtFixedRate(task, initialDelay, period, unit);
                return new zzpf(task, scheduled);
        }

        @Override
        public final ScheduledFuture scheduleWithFixedDelay(
                Runnable command, long initialDelay, long delay, TimeUnit unit) {
                zzpg task = new zzpg(command);
                ScheduledFuture scheduled = zza.scheduleWithFixedDelay(task, initialDelay, delay, unit);
                return new zzpf(task, scheduled);
        }

    @Override
    public void close() {
        WebViewAssetLoader$$ExternalSyntheticBackport0.m(this);
    }
}
