package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the bytedance AppLog ad SDK (com.bytedance.applog), an ad service. It sends
 * nothing: each call, its own and GameReportHelper's, is kept as "name(args)" in a list that tests
 * read with calls(), and logged, also to the init config's logger once one is set.
 */
public class AppLog {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static ILogger sLogger;

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearCalls() {
        calls.clear();
    }

    static void record(String call) {
        calls.add(call);
        System.out.println("applog: " + call);
        if (sLogger != null) {
            sLogger.log(call, null);
        }
    }

    public static void init(Context context, InitConfig config) {
        sLogger = config.logger;
        record("init(" + config.aid + ", " + config.channel + ", " + config.appName + ", " + config.enablePlay + ")");
    }

    public static void onPause(Context context) {
        record("onPause()");
    }

    public static void onResume(Context context) {
        record("onResume()");
    }

    public static void onEventV3(String event, JSONObject params) {
        record("onEventV3(" + event + ", " + params + ")");
    }

    public static void setUserUniqueID(String id) {
        record("setUserUniqueID(" + id + ")");
    }
}
