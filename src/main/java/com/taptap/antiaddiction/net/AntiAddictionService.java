/*
 * Declares the Retrofit endpoints of the anti-addiction API; Skynet.getService builds the
 * implementation, and each method returns a Call that the caller runs with execute or enqueue.
 * authorizations takes a ready RequestBody, which Retrofit sends as it is. By contrast,
 * setPlayLog's PlayLogsWrapper goes through the registered converter to become JSON. checkPay and
 * submitPayResult send form fields instead.
 */
package com.taptap.antiaddiction.net;

import com.google.gson.JsonObject;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.CheckPayResult;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.SubmitPayResult;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.request.PlayLogsWrapper;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.Field;
import com.taptap.skynet.retrofit2.http.FormUrlEncoded;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;

/**
 * 防沉迷服务接口 (ANTIADDICTION_BASE_URL). The user is the bearer of the Authorization header.
 */
public interface AntiAddictionService {
    /**
     * The game identifier goes in the query string; the parsed CommonConfig has no fields.
     */
    @GET("/v3/fcm/get_config")
    Call<CommonConfig> fetchConfig(@Query("game") String game);

    /**
     * @param amount 充值金额, 单位分
     */
    @FormUrlEncoded
    @POST("/v3/fcm/check_pay")
    Call<CheckPayResult> checkPay(@Field("amount") int amount, @Field("game") String game);

    /**
     * Takes the same form fields as checkPay, with the amount likewise in fen.
     */
    @FormUrlEncoded
    @POST("/v3/fcm/submit_pay")
    Call<SubmitPayResult> submitPayResult(@Field("amount") int amount, @Field("game") String game);

    /**
     * The response fills AntiUserInfo, including the access token and the remaining seconds.
     */
    @POST("/v3/fcm/authorizations")
    Call<AntiUserInfo> authorizations(@Body RequestBody body);

    @POST("/v3/fcm/set_play_log")
    Call<SubmitPlayLogResult> setPlayLog(@Body PlayLogsWrapper playLogs);

    /**
     * {"timestamp": 服务器时间, 毫秒}
     */
    @GET("/v3/fcm/get_server_time")
    Call<JsonObject> getServerTime();
}
