package com.taptap.antiaddiction.dao;

import com.google.gson.JsonObject;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Response;

/**
 * usage: 服务器时间
 */
public class TimeDao {
    /**
     * The server's time in ms, or -1 when it can't be had. Blocks: not on the main thread.
     */
    public static long getServerTimeSync() {
        try {
            Response<JsonObject> response = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class)
                    .getServerTime().execute();
            if (response.code() == 200 && response.body() != null && response.body().has("timestamp")) {
                return response.body().get("timestamp").getAsLong();
            }
        } catch (Exception e) {
            LogUtil.loge("get server time failed: " + e.getMessage());
        }
        return -1;
    }
}
