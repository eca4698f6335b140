package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Response;

/**
 * usage: 上报游戏时长
 */
public class PlayLogService {
    /**
     * Posts the play log to set_play_log and waits. A failed request gives a 500 response, never
     * null. Blocks: not on the main thread.
     */
    public static Response<SubmitPlayLogResult> checkUserStateSync(PlayLogsWrapper playLogsWrapper) {
        try {
            return Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class)
                    .setPlayLog(playLogsWrapper).execute();
        } catch (Exception e) {
            LogUtil.loge("set_play_log failed: " + e.getMessage());
            return Response.error(500, ResponseBody.create(MediaType.parse("application/json"), "{}"));
        }
    }
}
