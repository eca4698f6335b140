package com.tencent.tersafe2;

/**
 * Stand-in for the TP2 anti-cheat SDK (com.tencent.tersafe2), an anti-cheat host. Plain: it logs
 * each call, finds nothing and blocks nothing, so the registered receiver is never called.
 */
public class TP2Sdk {
    public static void registTssInfoReceiver(TssInfoReceiver receiver) {
        System.out.println("tp2: registTssInfoReceiver(" + receiver + ")");
    }

    public static void initEx(int gameId, String appKey) {
        System.out.println("tp2: initEx(" + gameId + ", " + appKey + ")");
    }

    public static void onAppPause() {
        System.out.println("tp2: onAppPause()");
    }

    public static void onAppResume() {
        System.out.println("tp2: onAppResume()");
    }

    public static void onUserLogin(int accountType, int worldId, String openId, String roleId) {
        System.out.println("tp2: onUserLogin(" + accountType + ", " + worldId + ", " + openId + ", " + roleId + ")");
    }
}
