package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the GDT ad action SDK (com.qq.gdt.action), an ad service. It sends nothing: each
 * call is kept as "name(args)" in a list that tests read with calls(), and logged.
 */
public class GDTAction {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearCalls() {
        calls.clear();
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("gdt: " + call);
    }

    public static void init(Context context, String userActionSetId, String secretKey) {
        record("init(" + userActionSetId + ", " + secretKey + ")");
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        record("logAction(" + actionType + ", " + actionParam + ")");
    }
}
