package com.bytedance.applog;

/**
 * Stand-in for the bytedance AppLog ad SDK's game events (com.bytedance.applog): each event is
 * kept and logged in AppLog's call list.
 */
public class GameReportHelper {
    /**
     * Unlike the real SDK, which sends each event, this stub only joins the name and arguments in
     * order (onEventUpdateLevel(3) becomes "onEventUpdateLevel(3)") and hands the text to
     * AppLog.record.
     */
    private static void event(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        AppLog.record(call.append(')').toString());
    }

    public static void onEventAccessAccount(String type, boolean isSuccess) {
        event("onEventAccessAccount", type, isSuccess);
    }

    public static void onEventAccessPaymentChannel(String channel, boolean isSuccess) {
        event("onEventAccessPaymentChannel", channel, isSuccess);
    }

    public static void onEventAddCart(String type, String name, String id, int num, boolean isSuccess) {
        event("onEventAddCart", type, name, id, num, isSuccess);
    }

    public static void onEventCheckOut(String type, String name, String id, int num, boolean isVirtualCurrency,
                                       String virtualCurrency, String currency, boolean isSuccess, int amount) {
        event("onEventCheckOut", type, name, id, num, isVirtualCurrency, virtualCurrency, currency, isSuccess, amount);
    }

    public static void onEventLogin(String method, boolean isSuccess) {
        event("onEventLogin", method, isSuccess);
    }

    public static void onEventViewContent(String type, String name, String id) {
        event("onEventViewContent", type, name, id);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        event("onEventPurchase", type, name, id, num, channel, currency, isSuccess, amount);
    }

    public static void onEventQuest(String questId, String name, String description, int number,
                                    boolean isSuccess, String memo) {
        event("onEventQuest", questId, name, description, number, isSuccess, memo);
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        event("onEventRegister", method, isSuccess);
    }

    public static void onEventUpdateLevel(int level) {
        event("onEventUpdateLevel", level);
    }
}
