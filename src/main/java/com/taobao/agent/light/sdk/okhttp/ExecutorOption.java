package com.taobao.agent.light.sdk.okhttp;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 线程池参数配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExecutorOption {
    /**
     * 核心线程数
     */
    private Integer corePoolSize;
    /**
     * 最大线程数
     */
    private Integer maximumPoolSize;

    /**
     * 非核心线程保活时间
     */
    private Duration keepAliveTime;
}
