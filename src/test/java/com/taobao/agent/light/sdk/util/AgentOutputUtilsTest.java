/*
 * Feeds filterFinalAnswer two "thinking" outputs, one output with no messageId and no messages,
 * and two "answer" outputs, and expects only the answer contents back, in order.
 */
package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.model.AgentMessage;
import com.taobao.agent.light.sdk.model.AgentOutput;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentOutputUtilsTest {

    @Test
    void filterFinalAnswerKeepsTheMessagesOfTheLastMessageId() {
        Flux<AgentOutput> outputs = Flux.just(output("thinking", "a1"), output("thinking", "a2"),
            AgentOutput.builder().messages(Collections.emptyList()).build(),
            output("answer", "b1"), output("answer", "b2"));

        List<String> contents = AgentOutputUtils.filterFinalAnswer(outputs)
            .map(AgentMessage::getContent).collect(Collectors.toList()).block();

        // a1 and a2 belong to the earlier id "thinking" and the middle output has no messages, so
        // only b1 and b2 remain, in stream order.
        assertEquals(Arrays.asList("b1", "b2"), contents);
    }

    /**
     * Wraps one llmMessage in an output; the message reuses messageId as its own id, and its
     * content is what the test reads back.
     */
    private static AgentOutput output(String messageId, String content) {
        return AgentOutput.builder().messageId(messageId).messages(Collections.singletonList(
            AgentMessage.builder().id(messageId).type("llmMessage").content(content).build())).build();
    }
}
