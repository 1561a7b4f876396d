/*
 * Guards that throw a caller-supplied unchecked exception when a check fails and otherwise return
 * the value, so a check fits inline in an assignment; notBlank and notNull both go through isTrue.
 */
package com.taobao.agent.light.sdk.util;

import java.util.function.Supplier;

public class Assert {

    /**
     * Returns the value when it has a non-whitespace character, else throws the supplied
     * exception.
     */
    public static String notBlank(String value, Supplier<? extends RuntimeException> exceptionSupplier) {
        isTrue(!MixUtils.isBlank(value), exceptionSupplier);
        return value;
    }

    public static <T> T notNull(T value, Supplier<? extends RuntimeException> exceptionSupplier) {
        isTrue(value != null, exceptionSupplier);
        return value;
    }

    /**
     * The supplier runs only on failure, so the exception is never built when the check passes.
     */
    public static void isTrue(boolean expression, Supplier<? extends RuntimeException> exceptionSupplier) {
        if (!expression) {
            throw exceptionSupplier.get();
        }
    }
}
