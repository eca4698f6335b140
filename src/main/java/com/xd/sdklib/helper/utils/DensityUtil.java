package com.xd.sdklib.helper.utils;

import android.content.Context;
import android.content.res.Resources;

import com.xd.sdk.trafficcontrol.common.Utils;

public class DensityUtil {
    /**
     * With the system density, for callers that have no context at hand.
     */
    public static int dp2px(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        return Utils.dip2px(context, dpValue);
    }
}
