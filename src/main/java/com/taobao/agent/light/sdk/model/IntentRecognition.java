/*
 * An intent and its confidence. Both fields are boxed, so either may be null when the reply omits
 * it, and callers must check before unboxing.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 意图识别结果
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IntentRecognition implements Serializable {
    private static final long serialVersionUID = 7250458646337780007L;

    /**
     * 识别出的意图
     */
    private String intent;

    /**
     * 置信度
     */
    private Double confidence;
}
