/*
 * The text of a Self Plan execution plan, kept as one string; the fixed serialVersionUID keeps
 * serialized copies readable across builds.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Self Plan 执行计划
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelfPlanPrompt implements Serializable {
    private static final long serialVersionUID = 3490764760947519473L;

    /**
     * 执行计划内容
     */
    private String prompt;
}
