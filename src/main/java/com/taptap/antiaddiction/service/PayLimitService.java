/*
 * Asks the anti-addiction server whether a payment amount is allowed and reports a finished
 * payment, both as asynchronous Retrofit calls. Each outcome becomes a numeric result code passed
 * to AntiAddictionCore.notifyAntiAddictionMessage, and each call is handed to addCallToCollection
 * from BaseService after it is enqueued.
 */
package com.taptap.antiaddiction.service;

import android.text.TextUtils;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.entity.CheckPayResult;
import com.taptap.antiaddiction.entity.SubmitPayResult;
import com.taptap.antiaddiction.net.AntiAddictionService;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.retrofit2.Call;
import com.taptap.skynet.retrofit2.Callback;
import com.taptap.skynet.retrofit2.Response;

/**
 * usage: 支付查询以及支付
 */

public class PayLimitService extends BaseService {

    /**
     * 支付额度的检测
     */
    public void checkPayLimit(int pay, String netFrom) {
        Call<CheckPayResult> call = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class).checkPay(pay, netFrom);
        call.enqueue(new Callback<CheckPayResult>() {
            @Override
            public void onResponse(final Call<CheckPayResult> call, final Response<CheckPayResult> response) {
                // A non-200 response gives 1025; a 200 gives 1020 whether or not a limit tip was
                // shown.
                int resultCode;
                if (response.code() != 200) {
                    resultCode = 1025;
                } else {
                    CheckPayResult content = response.body();
                    // A non-empty title in the body makes the platform show a pay-limit tip with
                    // that title and description before the code is reported.
                    if (!TextUtils.isEmpty(content.title)) {
                        AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(AccountLimitTipEnum.STATE_PAY_LIMIT, content.title, content.description, 0, null);
                    }

                    resultCode = 1020;
                }

                AntiAddictionCore.notifyAntiAddictionMessage(resultCode, "");
            }

            @Override
            public void onFailure(final Call<CheckPayResult> call, final Throwable t) {
                // Transport failures report the same 1025 as a non-200 response.
                AntiAddictionCore.notifyAntiAddictionMessage(1025, "");
            }
        });
        addCallToCollection(call);
    }

    /**
     * 提交支付结果
     */
    public void submitPayResult(int pay, String orderId) {
        Call<SubmitPayResult> call = Skynet.getService(Skynet.RETROFIT_FOR_ANTII_ADDICTION, AntiAddictionService.class).submitPayResult(pay, orderId);
        call.enqueue(new Callback<SubmitPayResult>() {
            @Override
            public void onResponse(final Call<SubmitPayResult> call, final Response<SubmitPayResult> response) {
                // A 200 reports 3000; any other status, like a failure below, reports 3500. The
                // body is not read.
                AntiAddictionCore.notifyAntiAddictionMessage(response.code() == 200 ? 3000 : 3500, "");
            }

            @Override
            public void onFailure(final Call<SubmitPayResult> call, final Throwable t) {
                AntiAddictionCore.notifyAntiAddictionMessage(3500, "");
            }
        });
        addCallToCollection(call);
    }
}
