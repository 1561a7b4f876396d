package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;

/**
 * 长轮询拉取回调，用于控制每一次拉取是否执行、是否继续
 */
public interface LongPollingCallback {

    /**
     * 放行每一次拉取，失败时不做额外处理
     */
    LongPollingCallback ACCEPT = new LongPollingCallback() {
    };

    /**
     * 拉取前调用
     *
     * @param request 本次拉取的请求
     * @return false时停止拉取
     */
    default boolean onRequest(LongPollingRequest request) {
        return true;
    }

    /**
     * 拉取到结果后调用，在结果发出之前
     *
     * @param request  本次拉取的请求
     * @param response 拉取结果
     * @return false时停止拉取，本次结果仍会发出
     */
    default boolean onResponse(LongPollingRequest request, LongPollingResponse response) {
        return true;
    }

    /**
     * 拉取失败时调用，之后Flux以该异常结束
     *
     * @param request 请求
     * @param e       异常
     */
    default void onException(LongPollingRequest request, SdkException e) {
    }
}
