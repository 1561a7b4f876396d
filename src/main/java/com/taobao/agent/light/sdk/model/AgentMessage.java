/*
 * Holds one agent message. Its single constructor serves both Jackson and Lombok's toBuilder
 * builder. It requires an id and a type, and it replaces absent optional values with empty
 * defaults, so finished, hasToolCall and hasToolCallResponse can read those fields directly. The
 * field references are final, but metadata can still change through put, and the generated getters
 * hand out the internal lists themselves.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.taobao.agent.light.sdk.util.Assert;
import com.taobao.agent.light.sdk.util.MixUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class AgentMessage implements Serializable {
    private static final long serialVersionUID = -7140171895229494273L;

    //消息唯一id
    @NotBlank
    private final String id;
    @NotNull
    private final String type;

    /**
     * After construction this is never null: a missing usage becomes AgentUsage.empty().
     */
    private final AgentUsage usage;
    /**
     * This stays nullable; unlike the other scalar fields it gets no default.
     */
    private final Long rt;
    /**
     * Defaults to an empty string, and finished() reports true once this holds a non-empty value.
     */
    private final String finishReason;
    /**
     * A private copy of the caller's map, which get, getRequired and put all read or change.
     */
    private final Map<String, String> metadata;

    /**
     * role, intentRecognition and selfPlanPrompt stay null when absent.
     */
    private final AgentMsgRole role;
    //思考内容
    private final String reasoningContent;
    //回复内容
    private final String content;

    private final List<ToolCall> toolCalls;
    private final List<ToolCallResponse> toolCallResponses;
    private final IntentRecognition intentRecognition;
    private final List<SelfPlanTool> selfPlanTools;
    private final SelfPlanPrompt selfPlanPrompt;


    /**
     * Jackson and the builder both go through this constructor, so deserialized and built messages
     * get the same checks and defaults. For example, JSON with only id and type yields content "",
     * finishReason "", empty lists and map, and an empty usage.
     */
    @JsonCreator
    @Builder(toBuilder = true)
    public AgentMessage(@JsonProperty("id") String id,
                        @JsonProperty("type") String type,
                        @JsonProperty("role") AgentMsgRole role,
                        @JsonProperty("reasoningContent") String reasoningContent,
                        @JsonProperty("content") String content,
                        @JsonProperty("toolCalls") List<ToolCall> toolCalls,
                        @JsonProperty("toolCallResponses") List<ToolCallResponse> toolCallResponses,
                        @JsonProperty("usage") AgentUsage usage,
                        @JsonProperty("rt") Long rt,
                        @JsonProperty("finishReason") String finishReason,
                        @JsonProperty("metadata") Map<String, String> metadata,
                        @JsonProperty("intentRecognition") IntentRecognition intentRecognition,
                        @JsonProperty("selfPlanTools") List<SelfPlanTool> selfPlanTools,
                        @JsonProperty("selfPlanPrompt") SelfPlanPrompt selfPlanPrompt
    ) {
        // The checks run before any other field is assigned, and the values they return are
        // stored.
        this.id = Assert.notBlank(id, () -> new IllegalArgumentException("id cannot be blank"));
        this.type = Assert.notNull(type, () -> new IllegalArgumentException("type cannot be null"));
        this.role = role;
        this.usage = usage == null ? AgentUsage.empty() : usage;
        this.rt = rt;
        this.content = content == null ? "" : content;
        this.reasoningContent = reasoningContent == null ? "" : reasoningContent;
        // Copying into new collections keeps later changes to the caller's map or lists out of
        // this message.
        this.metadata = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
        this.toolCalls = toolCalls == null ? new ArrayList<>() : new ArrayList<>(toolCalls);
        this.toolCallResponses = toolCallResponses == null ? new ArrayList<>() : new ArrayList<>(toolCallResponses);
        this.finishReason = finishReason == null ? "" : finishReason;
        this.intentRecognition = intentRecognition;
        this.selfPlanTools = selfPlanTools == null ? new ArrayList<>() : new ArrayList<>(selfPlanTools);
        this.selfPlanPrompt = selfPlanPrompt;
    }

    @Nullable
    public String get(String key) {
        return this.metadata.get(key);
    }


    @NotNull
    public String getRequired(String key) {
        String value = this.metadata.get(key);
        Assert.notNull(value, () -> new IllegalArgumentException("metadata does not have an entry for key [" + key + "]"));
        return value;
    }

    /**
     * Changes this message's own map even though the field is final, and returns the previous
     * value or null.
     */
    public String put(String key, String value) {
        return this.metadata.put(key, value);
    }

    public boolean finished() {
        return !MixUtils.isEmpty(finishReason);

    }

    /**
     * Defaulting guarantees toolCalls is non-null here unless a setter replaced it.
     */
    public boolean hasToolCall() {
        return !MixUtils.isEmpty(toolCalls);
    }

    public boolean hasToolCallResponse() {
        return !MixUtils.isEmpty(toolCallResponses);
    }


}
