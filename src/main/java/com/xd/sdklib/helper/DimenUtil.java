/*
 * Converts density-independent pixels to pixels through the traffic-control Utils.dip2px.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.xd.sdk.trafficcontrol.common.Utils;

public class DimenUtil {
    public static int dip2px(Context context, float dpValue) {
        return Utils.dip2px(context, dpValue);
    }
}
