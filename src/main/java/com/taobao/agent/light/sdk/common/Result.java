/*
 * Server reply envelope as the test's ok and failed helpers build it: a success flag, errCode and
 * errMsg on failure, data on success.
 */
package com.taobao.agent.light.sdk.common;

import java.io.Serializable;

import lombok.Data;

/**
 * 服务端统一返回结构
 */
@Data
public class Result<T> implements Serializable {
    private static final long serialVersionUID = 2417659238415046120L;

    private boolean success;
    private String errCode;
    private String errMsg;
    private T data;
}
