package com.taobao.agent.light.sdk.util;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;

/**
 * Requests everything and ignores every signal. It holds no state, so one instance can serve any
 * number of subscriptions; the work is done by the operators before it.
 */
public final class EmptySubscriber implements CoreSubscriber<Object> {

    public static final EmptySubscriber INSTANCE = new EmptySubscriber();

    private EmptySubscriber() {
    }

    @Override
    public void onSubscribe(Subscription s) {
        s.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Object o) {
    }

    @Override
    public void onError(Throwable t) {
    }

    @Override
    public void onComplete() {
    }
}
