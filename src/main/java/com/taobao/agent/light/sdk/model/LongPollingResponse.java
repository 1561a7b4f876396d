/*
 * One pulled batch, the offset for the next pull and whether output is complete. outputs starts
 * empty, through the builder as well, so it is null only when set so.
 */
package com.taobao.agent.light.sdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 长轮询拉取响应
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class LongPollingResponse {

    /**
     * 本次拉取到的输出
     */
    @Builder.Default
    private List<AgentOutput> outputs = new ArrayList<>();

    /**
     * 下一次拉取的起始位置
     */
    private Integer offset;

    /**
     * 输出是否已全部拉取完毕
     */
    private boolean finished;

    /**
     * Named accessor beside Lombok's isFinished(); the tests read the flag through this one.
     */
    public boolean finished() {
        return finished;
    }
}
