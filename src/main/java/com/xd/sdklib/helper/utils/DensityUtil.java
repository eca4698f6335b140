package com.xd.sdklib.helper.utils;

import android.content.Context;
import android.content.res.Resources;

public class DensityUtil {
    /**
     * With the system density, for callers that have no context at hand.
     */
    public static int dp2px(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
