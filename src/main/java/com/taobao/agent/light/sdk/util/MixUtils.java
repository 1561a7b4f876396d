package com.taobao.agent.light.sdk.util;

import com.taobao.agent.light.sdk.common.Constants;

import java.util.Collection;

import okhttp3.Request;

public class MixUtils {

    /**
     * True for null, empty or whitespace-only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Builds the x-biz-info value for the given environment in the form EnvironmentHeaderInterceptor
     * uses (mc-sys-aenv=env). A value the request already carries is kept in front, joined by
     * {@code &}.
     */
    public static String buildXBizInfo(Request request, String dpathEnv) {
        String bizInfo = "mc-sys-aenv=" + dpathEnv;
        String origin = request.header(Constants.X_BIZ_INFO);
        return isBlank(origin) ? bizInfo : origin + "&" + bizInfo;
    }
}
