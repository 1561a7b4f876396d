/*
 * STAND-IN: not the real tracing library, which no registry here serves. A small replacement with
 * only what the SDK calls, compiled with the SDK for builds, tests and runs, and left out of the jar.
 * It keeps the trace context per thread and reports nothing.
 */
package com.taobao.eagleeye;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EagleEye {

    private static final ThreadLocal<RpcContext_inner> CONTEXT = new ThreadLocal<>();

    private EagleEye() {
    }

    public static RpcContext_inner getRpcContext() {
        return CONTEXT.get();
    }

    public static void setRpcContext(RpcContext_inner context) {
        CONTEXT.set(context);
    }

    public static void clearRpcContext() {
        CONTEXT.remove();
    }

    /**
     * The current thread's context, begun with a new trace id when it has none.
     */
    private static RpcContext_inner current() {
        RpcContext_inner context = CONTEXT.get();
        if (context == null) {
            String traceId = UUID.randomUUID().toString().replace("-", "");
            context = new RpcContext_inner(traceId, "0", null, Collections.synchronizedMap(new LinkedHashMap<>()));
            CONTEXT.set(context);
        }
        return context;
    }

    public static String getTraceId() {
        return current().traceId;
    }

    public static String getRpcId() {
        return current().rpcId;
    }

    public static void putUserData(String key, String value) {
        current().userData.put(key, value);
    }

    public static String getUserData(String key) {
        RpcContext_inner context = CONTEXT.get();
        return context == null ? null : context.userData.get(key);
    }

    /**
     * The user data as {@code k1=v1&k2=v2&}, or null when there is none.
     */
    public static String exportPrintableUserData() {
        RpcContext_inner context = CONTEXT.get();
        if (context == null || context.userData.isEmpty()) {
            return null;
        }
        StringBuilder printable = new StringBuilder();
        synchronized (context.userData) {
            context.userData.forEach((k, v) -> printable.append(k).append('=').append(v).append('&'));
        }
        return printable.toString();
    }

    /**
     * Steps into a child of the current context for an outgoing call.
     */
    public static void startRpc(String serviceName, String methodName, int rpcType) {
        CONTEXT.set(current().createChild());
    }

    /**
     * The real library stamps the send time here; this stand-in reports no spans.
     */
    public static void rpcClientSend() {
    }

    /**
     * Ends the call begun by startRpc and steps back out to its parent.
     */
    public static void rpcClientRecv(String resultCode, int rpcType, String appendMsg) {
        RpcContext_inner context = CONTEXT.get();
        if (context != null && context.parent != null) {
            CONTEXT.set(context.parent);
        }
    }

    /**
     * The real library records the peer's address on the span; this stand-in reports no spans.
     */
    public static void remoteIp(String ip) {
    }
}
