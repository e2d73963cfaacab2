/*
 * An abstract executor service whose submit paths all return ListenableFuture. The zza_3, zzb_3
 * and zzc_3 methods from zzpc and the plain submit overloads all call
 * AbstractExecutorService.submit. That call builds the task through newTaskFor, passes it to
 * execute, and returns it, and this class casts the result. Subclasses still supply execute and
 * the shutdown methods.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import androidx.webkit.WebViewAssetLoader$$ExternalSyntheticBackport0;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;

/**
 * Executor service whose submitted tasks are returned as {@link ListenableFuture} instances.
 */
public abstract class zzof
        extends AbstractExecutorService
        implements zzpc, AutoCloseable {
    @Override
    protected final RunnableFuture newTaskFor(Runnable runnable, Object value) {
        // AbstractExecutorService also sends submit(Runnable) here, with a null value. The
        // ListenableFuture casts below only hold for the tasks built by these two factories.
        return zzpm.zza(runnable, value);
    }

    @Override
    protected final RunnableFuture newTaskFor(Callable callable) {
        return new zzpm(callable);
    }

    @Override
    public final ListenableFuture zza_3(Runnable runnable) {
        return (ListenableFuture) super.submit(runnable);
    }

    @Override
    public final ListenableFuture zzb_3(Runnable runnable, Object object) {
        return (ListenableFuture) super.submit(runnable, object);
    }

    @Override
    public final ListenableFuture zzc_3(Callable callable) {
        return (ListenableFuture) super.submit(callable);
    }

    /**
     * The standard submit overloads return the same object as zza_3, zzb_3 and zzc_3. Callers
     * holding a plain ExecutorService therefore get the same listenable task.
     */
    @Override
    public final Future submit(Runnable runnable) {
        return (ListenableFuture) super.submit(runnable);
    }

    @Override
    public final Future submit(Runnable runnable, Object object) {
        return (ListenableFuture) super.submit(runnable, object);
    }

    @Override
    public final Future submit(Callable callable) {
        return (ListenableFuture) super.submit(callable);
    }

    @Override
    public void close() {
        WebViewAssetLoader$$ExternalSyntheticBackport0.m(this);
    }
}
