/*
 * A mutable envelope for a conversation id, a message id and the ordered messages. lastMessage and
 * hasMessage read the list, and toString renders the object as JSON through JsonUtils.
 */
package com.taobao.agent.light.sdk.model;

import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.MixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentOutput {

    @NotBlank
    private String conversationId;
    @NotBlank
    private String messageId;
    @Builder.Default
    private List<AgentMessage> messages = new ArrayList<>();


    /**
     * Returns null instead of throwing when there are no messages; with three messages it returns
     * index 2.
     */
    public AgentMessage lastMessage() {
        return MixUtils.isEmpty(messages) ? null : messages.get(messages.size() - 1);
    }

    public boolean hasMessage() {
        return !MixUtils.isEmpty(messages);
    }

    @Override
    public String toString() {
        return JsonUtils.toString(this);
    }
}
