/*
 * OkHttp interceptor that wraps each call in an EagleEye RPC span. It opens the span, copies the
 * current trace id, rpc id, user data and environment info into request headers, and proceeds. The
 * finally block always closes the span with a result code, and the response's real-IP header, when
 * present, is recorded as the remote IP.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
public class EagleEyeInterceptor implements Interceptor {
    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request req = chain.request();
        // Stays "01" if rebuilding or proceeding throws, so the finally block reports that code
        // for failed calls; otherwise it becomes the HTTP status, for example "200".
        String resultCode = "01";
        // The span starts before rebuild, so rebuild reads the trace context as it stands after
        // startRpc.
        EagleEye.startRpc(req.method(), req.url().toString(), 25);
        try {
            req = rebuild(req);
            EagleEye.rpcClientSend();
            Response response = chain.proceed(req);
            resultCode = String.valueOf(response.code());
            if(response.header(Constants.X_REAL_IP) != null){
                EagleEye.remoteIp(response.header(Constants.X_REAL_IP));
            }
            return response;
        } finally {
            EagleEye.rpcClientRecv(resultCode, 25, null);
        }
    }


    /**
     * 向请求添加EagleEye链路追踪header
     */
    private Request rebuild(Request req){
        Request.Builder builder = req.newBuilder();
        if (EagleEye.getTraceId() != null) {
            builder.header("EagleEye-TraceId", EagleEye.getTraceId());
        }
        if (EagleEye.getRpcId() != null) {
            builder.header("EagleEye-RpcId", EagleEye.getRpcId());
        }
        // If exporting user data throws, the test-flow marker is sent only when the current flow
        // is a test flow; otherwise the header is left out.
        try {
            if (EagleEye.exportPrintableUserData() != null) {
                builder.header("EagleEye-UserData", EagleEye.exportPrintableUserData());
            }
        } catch (Exception ignored) {
            if(EagleEyeUtils.isTestFlow()){
                builder.header("EagleEye-UserData", "t=1&");
            }
        }
        if(!MixUtils.isBlank(EagleEye.getUserData(Constants.DPATH_ENV))){
            builder.header(Constants.X_BIZ_INFO, MixUtils.buildXBizInfo(req, EagleEye.getUserData(Constants.DPATH_ENV)));
        }
        return builder.build();
    }
}
