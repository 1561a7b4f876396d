/*
 * Makes ThreadFactories that take threads from Executors.defaultThreadFactory and, when a name
 * format was set, rename each with the next number of a counter owned by that factory.
 */
package com.taobao.agent.light.sdk.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadFactoryBuilder {

    private String nameFormat;

    /**
     * A String.format pattern taking the thread's number, counted from 0, e.g. "pool-%d".
     */
    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
        return this;
    }

    public ThreadFactory build() {
        // Copied into a local, so a later setNameFormat call leaves factories already built
        // unchanged.
        String format = this.nameFormat;
        // Each build() gets its own counter: two factories from one builder both name their first
        // thread with 0.
        AtomicLong count = new AtomicLong(0);
        ThreadFactory backing = Executors.defaultThreadFactory();
        return runnable -> {
            Thread thread = backing.newThread(runnable);
            // Without a format the default name stays and the counter does not advance.
            if (format != null) {
                thread.setName(String.format(format, count.getAndIncrement()));
            }
            return thread;
        };
    }
}
