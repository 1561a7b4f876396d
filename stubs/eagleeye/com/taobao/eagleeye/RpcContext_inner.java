/*
 * STAND-IN: not the real tracing library, which no registry here serves. A small replacement with
 * only what the SDK calls, compiled with the SDK for builds, tests and runs, and left out of the jar.
 */
package com.taobao.eagleeye;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One step of a trace: the trace id, this step's rpc id and the trace's user data, which every
 * step of the trace shares.
 */
public class RpcContext_inner {
    final String traceId;
    final String rpcId;
    final RpcContext_inner parent;
    final Map<String, String> userData;
    private final AtomicInteger childCount = new AtomicInteger();
    private volatile boolean asyncMode;

    RpcContext_inner(String traceId, String rpcId, RpcContext_inner parent, Map<String, String> userData) {
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.parent = parent;
        this.userData = userData;
    }

    /**
     * The next child step: rpc id 0 has children 0.1, 0.2 and so on.
     */
    RpcContext_inner createChild() {
        return new RpcContext_inner(traceId, rpcId + "." + childCount.incrementAndGet(), this, userData);
    }

    /**
     * Marks the context as handed to another thread.
     */
    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }
}
