/*
 * Turns the server-sent events of one streamCall into elements, errors and completion on its
 * FluxSink. Message events are parsed as InnerAgentOutput: MESSAGE outputs are emitted, and a
 * LONG_POLLING output hands over to client.streamLongPolling, whose results, error and completion
 * are relayed into the same sink. Error events become an SdkException built from their Result
 * payload. The longPolling flag stops onClosed from completing the sink once that handover has
 * started, so the polled outputs can still arrive after the SSE connection closes.
 */
package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.common.Status;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.AgentOutputType;
import com.taobao.agent.light.sdk.model.InnerAgentOutput;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.util.EmptySubscriber;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Schedulers;

@Slf4j
@AllArgsConstructor
public class StreamCallEventSourceListener extends EventSourceListener {

    /**
     * Set to true by the first long-polling handover and never reset for this listener.
     */
    private final AtomicBoolean longPolling = new AtomicBoolean(false);

    private final AgentInput input;

    private final LongPollingCallback callback;

    private final FluxSink<AgentOutput> sink;

    private final OpenTaoAgentClient client;

    @Override
    public void onEvent(@NotNull EventSource eventSource, @Nullable String id, @Nullable String event,
        @NotNull String data) {
        // Done is tested first, so a blank-event payload equal to DONE_DATA is ignored instead of
        // being parsed as a message.
        if ("done".equals(event) || Constants.DONE_DATA.equals(data)) {
            handleDone(data);
        } else if (MixUtils.isBlank(event) || "message".equals(event)) {
            handleMessage(data);
        } else if ("error".equals(event)) {
            handleError(data);
        } else {
            log.warn("Unknown event {}, please upgrade sdk version", event);
        }
    }

    @Override
    public void onClosed(@NotNull EventSource eventSource) {
        // Long polling in progress, emitter can not complete here
        try {
            // Without a handover, closing the connection completes the stream; with one,
            // completion comes from the polling Flux.
            if (!longPolling.get()) {
                sink.complete();
            }
        } finally {
            eventSource.cancel();
        }
    }

    @Override
    public void onFailure(@NotNull EventSource eventSource, @Nullable Throwable t, @Nullable Response response) {
        try {
            // ResponseUtils turns the throwable or HTTP response into the error, and the finally
            // block cancels the source even if signalling fails.
            sink.error(ResponseUtils.parseSseFailure(t, response));
        } finally {
            eventSource.cancel();
        }
    }

    private void handleMessage(String data) {
        // 特殊处理拉取流式调用结果
        try {
            // A parse failure, an unknown field shape or an exception while starting the handover
            // all end in the catch block as a RESPONSE_ERROR carrying the raw data.
            InnerAgentOutput output = JsonUtils.parseObject(data, InnerAgentOutput.class);
            if (AgentOutputType.LONG_POLLING.getValue().equals(output.getType())) {
                this.longPolling(output);
            } else if (AgentOutputType.MESSAGE.getValue().equals(output.getType())) {
                sink.next(output.asOutput());
            } else {
                log.warn("Unknown agent output type {}, please upgrade sdk version", output.getType());
            }
        } catch (Throwable e) {
            Status status = Status.builder()
                .statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed handle sse message event: " + data)
                .build();
            sink.error(new SdkException(status, e));
        }
    }

    /**
     * Completion is left to onClosed, which checks the longPolling flag.
     */
    private void handleDone(String data) {
        // done 事件无需处理
    }

    private void handleError(String data) {
        try {
            // The server's errCode and errMsg are passed through, with the status code fixed to
            // the bad-request constant.
            Result<?> res = JsonUtils.parseObject(data, Result.class);
            sink.error(new SdkException(Status.builder()
                .statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(res.getErrCode())
                .errMsg(res.getErrMsg())
                .build()));
        } catch (Throwable e) {
            Status status = Status.builder()
                .statusCode(Constants.BAD_REQUEST_STATUS_CODE)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed handle sse error event: " + data)
                .build();
            sink.error(new SdkException(status, e));
        }
    }

    /**
     * The polling request takes its message, conversation and starting offset from the output, and
     * its aggregation flag from the original input.
     */
    private void longPolling(InnerAgentOutput output) {
        // long polling
        longPolling.set(true);
        // subscribeOn moves the blocking polling loop off the OkHttp event thread, and
        // contextCapture carries the caller's Reactor context into that thread.
        client.streamLongPolling(
                LongPollingRequest.builder()
                    .messageId(output.getMessageId())
                    .conversationId(output.getConversationId())
                    .offset(output.getLongPolling().getOffset())
                    .enableAggregation(input.getEnableAggregation())
                    .build(),
                callback)
            .subscribeOn(Schedulers.boundedElastic())
            .doOnNext(sink::next)
            .doOnError(sink::error)
            .doOnComplete(sink::complete)
            .contextCapture()
            .subscribe(EmptySubscriber.INSTANCE);
    }
}
