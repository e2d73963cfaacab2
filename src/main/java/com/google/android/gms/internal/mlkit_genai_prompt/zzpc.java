/*
 * An ExecutorService contract with three abstract methods that return ListenableFuture. Each
 * standard submit overload forwards to its matching method, so an implementer writes only the
 * listenable variants.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import androidx.webkit.WebViewAssetLoader$$ExternalSyntheticBackport0;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * An {@link ExecutorService} that returns {@link ListenableFuture} instances from its
 * {@code submit} methods.
 */
public interface zzpc extends ExecutorService, AutoCloseable {
        ListenableFuture zza_3(Runnable task);

        @Override
        default Future submit(Runnable task) {
                return zza_3(task);
        }

        ListenableFuture zzb_3(Runnable task, Object result);

        @Override
        default Future submit(Runnable task, Object result) {
                return zzb_3(task, result);
        }

        ListenableFuture zzc_3(Callable task);

        @Override
        default Future submit(Callable callable) {
                return zzc_3(callable);
        }

        /**
         * close passes this executor to the shared helper m, the same call that zzof and zzph
         * make.
         */
        @Override
        default void close() {
                WebViewAssetLoader$$ExternalSyntheticBackport0.m(this);
        }
}
