/*
 * Detects whether EagleEye can be loaded and offers trace helpers that return fallback values when
 * it cannot. Other SDK code checks hasEagleEyeClass before touching EagleEye types.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;

import io.micrometer.context.ContextRegistry;

import javax.annotation.Nullable;

import reactor.core.publisher.Hooks;

public class EagleEyeUtils {

    /**
     * Null until the first lookup, and volatile so every thread sees the cached answer. Two
     * threads may both run the first lookup, which only repeats the same result.
     */
    private static volatile Boolean hasEagleEyeClass;

    public static void initContextPropagation() {
        if (hasEagleEyeClass()) {
            // Turns on Reactor's automatic propagation and registers an accessor, so the RPC
            // context is captured when Reactor switches threads, restored with setRpcContext and
            // removed with clearRpcContext.
            Hooks.enableAutomaticContextPropagation();
            ContextRegistry.getInstance().registerThreadLocalAccessor(
                Constants.EAGLEEYE_RPC_CONTEXT,
                () -> {
                    RpcContext_inner rpcContext = EagleEye.getRpcContext();
                    if (rpcContext == null) {
                        return null;
                    }
                    rpcContext.setAsyncMode(true);
                    return rpcContext;
                },
                EagleEye::setRpcContext,
                EagleEye::clearRpcContext
            );
        }
    }

    public static boolean hasEagleEyeClass() {
        if (hasEagleEyeClass != null) {
            return hasEagleEyeClass;
        }
        try {
            // Passing false for initialize only checks that the class can be loaded, without
            // running its static initialiser.
            Class.forName("com.taobao.eagleeye.EagleEye", false, Thread.currentThread().getContextClassLoader());
            hasEagleEyeClass = true;
        } catch (ClassNotFoundException ignored) {
            hasEagleEyeClass = false;
        }
        return hasEagleEyeClass;
    }

    public static boolean isTestFlow() {
        // True only when the user data value under key t is exactly the string 1.
        return hasEagleEyeClass() && "1".equals(EagleEye.getUserData("t"));
    }

    @Nullable
    public static String getTraceId() {
        return hasEagleEyeClass() ? EagleEye.getTraceId() : null;
    }
}
