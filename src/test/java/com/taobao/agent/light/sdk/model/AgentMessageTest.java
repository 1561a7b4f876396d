/*
 * Checks AgentMessage's defaults when parsed JSON leaves fields out, and its refusal of a blank id
 * or a missing type, both through the builder and through JsonUtils parsing.
 */
package com.taobao.agent.light.sdk.model;

import com.taobao.agent.light.sdk.common.JacksonException;
import com.taobao.agent.light.sdk.util.JsonUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentMessageTest {

    @Test
    void missingFieldsGetTheirDefaults() {
        AgentMessage message = JsonUtils.parseObject("{\"id\":\"m1\",\"type\":\"llmMessage\"}", AgentMessage.class);

        assertEquals("", message.getContent());
        assertEquals("", message.getReasoningContent());
        assertEquals(AgentUsage.empty(), message.getUsage());
        assertTrue(message.getMetadata().isEmpty() && message.getSelfPlanTools().isEmpty());
        // A bare message has no finish reason, tool call or tool call response, so all three flags
        // are false; the next line shows that adding finishReason "stop" to a copy is enough to
        // make finished() true.
        assertFalse(message.finished() || message.hasToolCall() || message.hasToolCallResponse());
        assertTrue(message.toBuilder().finishReason("stop").build().finished());
    }

    @Test
    void blankIdOrMissingTypeIsRefused() {
        // An id of a single space counts as blank and is refused.
        assertThrows(IllegalArgumentException.class, () -> AgentMessage.builder().id(" ").type("llmMessage").build());
        assertThrows(IllegalArgumentException.class, () -> AgentMessage.builder().id("m1").build());
        // Without an id, parsing fails with JacksonException, not the IllegalArgumentException
        // that the builder throws directly.
        assertThrows(JacksonException.class, () -> JsonUtils.parseObject("{\"type\":\"llmMessage\"}", AgentMessage.class));
    }
}
