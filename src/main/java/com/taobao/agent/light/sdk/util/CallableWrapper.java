/*
 * Carries the EagleEye RPC context of the thread that wraps a Callable over to the thread that
 * runs it, and removes it from that thread afterwards.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Wrapper for thread {@link Callable}, trace record will keep the same trace id(eagleeye resource record).
 */
public final class CallableWrapper<V> implements Callable<V> {
    private final RpcContext_inner ctx;
    private final Callable<V> callable;

    /**
     * The context is captured on the wrapping thread, so of must be called there before the task
     * is handed to an executor; async mode is switched on for that context.
     */
    private CallableWrapper(Callable<V> callable) {
        this.callable = callable;
        ctx = EagleEye.getRpcContext();
        if (ctx != null) {
            ctx.setAsyncMode(true);
        }
    }

    @Override
    public V call() throws Exception {
        if (ctx == null) {
            return callable.call();
        }
        boolean isCallerRunsPolicy;
        // The captured context already being current means the task runs on the submitting thread,
        // e.g. under a caller-runs rejection policy, so it is neither installed nor cleared and
        // the caller keeps its context.
        if (ctx == EagleEye.getRpcContext()) {
            // RejectedExecutionHandler beforeExecute
            isCallerRunsPolicy = true;
        } else {
            isCallerRunsPolicy = false;
            EagleEye.setRpcContext(ctx);
        }
        try {
            return callable.call();
        } finally {
            // Clearing only what was installed stops a pooled thread from carrying this context
            // into its next task.
            if (!isCallerRunsPolicy) {
                EagleEye.clearRpcContext();
            }
        }
    }

    /**
     * A callable that is already wrapped is returned unchanged, so the context is not captured
     * twice.
     */
    public static <T> CallableWrapper<T> of(Callable<T> callable) {
        return callable instanceof CallableWrapper
            ? (CallableWrapper<T>) callable
            : new CallableWrapper<>(callable);
    }

    public static <T> Collection<CallableWrapper<T>> of(Collection<? extends Callable<T>> callables) {
        return callables.stream().map(CallableWrapper::of).collect(Collectors.toList());
    }
}
