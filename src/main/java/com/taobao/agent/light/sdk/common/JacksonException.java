package com.taobao.agent.light.sdk.common;

/**
 * Unchecked wrapper for a JSON read or write failure; the Jackson error is kept as the cause.
 */
public class JacksonException extends RuntimeException {
    private static final long serialVersionUID = -3390618476526014417L;

    public JacksonException(Throwable cause) {
        super(cause);
    }
}
