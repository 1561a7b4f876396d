package com.taobao.agent.light.sdk.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that carries the submitting thread's EagleEye context onto the pool thread.
 * Every task, submit() included, passes through execute(), where it is wrapped by
 * {@link RunnableWrapper}.
 */
public class EagleEyeThreadPoolExecutor extends ThreadPoolExecutor {

    public EagleEyeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
        BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    @Override
    public void execute(Runnable command) {
        super.execute(RunnableWrapper.of(command));
    }
}
