/*
 * Emits only the messages of the final answer. Outputs without messages are dropped, and runs are
 * grouped by their last message id. Every output in the last run contributes its messages; e.g.
 * last ids A,A,B emit only B's messages.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.model.AgentMessage;
import com.taobao.agent.light.sdk.model.AgentOutput;

import java.util.function.Function;

import reactor.core.publisher.Flux;

public class AgentOutputUtils {
    public static Flux<AgentMessage> filterFinalAnswer(Flux<AgentOutput> output) {
        return output
            .filter(AgentOutput::hasMessage)
            .windowUntilChanged(agentOutput -> agentOutput.lastMessage().getId())
            .last()
            .flatMapMany(Function.identity())
            .flatMapIterable(AgentOutput::getMessages);
    }
}
