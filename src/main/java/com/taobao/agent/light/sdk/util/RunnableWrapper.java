/*
 * Makes a Runnable run under the EagleEye RPC context of the thread that wrapped it, then removes
 * that context from the worker thread.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Wrapper for thread {@link Runnable}, trace record will keep the same trace id(eagleeye resource record).
 */
public final class RunnableWrapper implements Runnable {
    private final RpcContext_inner ctx;
    private final Runnable runnable;

    /**
     * The context is read on the wrapping thread at construction, so of must run there before the
     * task is submitted; async mode is switched on for the captured context.
     */
    private RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
        ctx = EagleEye.getRpcContext();
        if (ctx != null) {
            ctx.setAsyncMode(true);
        }
    }

    @Override
    public void run() {
        if (ctx == null) {
            this.runnable.run();
            return;
        }
        boolean isCallerRunsPolicy;
        // Finding the same context already current means the task runs on the submitting thread,
        // e.g. under a caller-runs policy, so the caller's context is left in place.
        if (ctx == EagleEye.getRpcContext()) {
            // RejectedExecutionHandler beforeExecute
            isCallerRunsPolicy = true;
        } else {
            isCallerRunsPolicy = false;
            EagleEye.setRpcContext(ctx);
        }
        try {
            this.runnable.run();
        } finally {
            // Only a context installed here is cleared, so a pooled thread does not keep it for
            // later tasks.
            if (!isCallerRunsPolicy) {
                EagleEye.clearRpcContext();
            }
        }
    }

    /**
     * Already-wrapped runnables are returned unchanged, so the context is not captured twice.
     */
    public static RunnableWrapper of(Runnable runnable) {
        return runnable instanceof RunnableWrapper
            ? (RunnableWrapper) runnable
            : new RunnableWrapper(runnable);
    }

    public static Collection<RunnableWrapper> of(Collection<? extends Runnable> runnables) {
        return runnables.stream().map(RunnableWrapper::of).collect(Collectors.toList());
    }
}
