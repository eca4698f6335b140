// Stand-in for TapDB (analytics): sends nothing; keeps each call, its name and arguments, in a
// list that tests can read (TapDB.calls()), and logs it.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TapDB {

    /** One recorded call: the method's name and the arguments it was given. */
    public static class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        CALLS.add(call);
        Log.i("TapDB", call.toString());
    }

    public static void init(Context context, String clientId, String appKey, String channel, boolean isCN) {
        record("init", clientId, appKey, channel, isCN);
    }

    public static void track(String eventName, JSONObject properties) {
        record("track", eventName, properties == null ? null : properties.toString());
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        record("trackEvent", eventName, properties == null ? null : properties.toString());
    }

    public static void setName(String name) {
        record("setName", name);
    }

    public static void setLevel(int level) {
        record("setLevel", level);
    }

    public static void setServer(String server) {
        record("setServer", server);
    }

    public static void setUser(String userId) {
        record("setUser", userId);
    }

    public static void setUser(String userId, LoginType loginType) {
        record("setUser", userId, loginType);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        record("onCharge", orderId, product, amount, currencyType, payment);
    }

    /** Resume and pause, told by TapDbActivityLifecycleCallbacks, are kept as calls too. */
    static void lifecycle(String event, String activity) {
        record(event, activity);
    }
}
