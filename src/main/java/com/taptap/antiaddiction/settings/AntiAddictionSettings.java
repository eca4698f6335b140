package com.taptap.antiaddiction.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.Tuple;

/**
 * usage: 防沉迷配置, 提示文案与未上报的游戏时长
 */
public class AntiAddictionSettings {
    private static final String PREFERENCES_NAME = "ANTI_ADDICTION_SETTINGS";
    private static final String COUNT_TIME_PREFIX = "COUNT_TIME_";
    private static final String TIP_TITLE = "健康游戏提示";
    /**
     * The kit's default tips by key, 7 entering with no play today, 8 entering with time left,
     * 9 no time left, 10 the night's protected hours; ${remaining} is replaced by minutes.
     */
    private static final String[] UNREAL_NAME_TIPS = {
            "您当前未提交实名信息，根据国家相关规定，游戏体验时间为${remaining}分钟，登记实名信息后可深度体验。",
            "您的游戏体验时间还剩余${remaining}分钟，登记实名信息后可深度体验。",
            "您的游戏体验时间已耗尽，登记实名信息后可深度体验。",
            "根据国家相关规定，每日22点至次日8点为健康保护时段，当前无法进入游戏，登记实名信息后可深度体验。"};
    private static final String[] MINOR_TIPS = {
            "您今日游戏时间还剩余${remaining}分钟，请注意适当休息。",
            "您今日游戏时间还剩余${remaining}分钟，请注意适当休息。",
            "您今日游戏时间已用完，请注意适当休息。",
            "根据国家相关规定，每日22点至次日8点为健康保护时段，当前无法进入游戏。"};
    private static AntiAddictionSettings instance;

    /**
     * 使用本地 assets 中的假数据代替服务器
     */
    public boolean mockData = false;
    private final SharedPreferences preferences;
    private CommonConfig commonConfig;

    private AntiAddictionSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new AntiAddictionSettings(context);
    }

    public static AntiAddictionSettings getInstance() {
        return instance;
    }

    public CommonConfig getCommonDefaultConfig() {
        return new CommonConfig();
    }

    public CommonConfig getCommonConfig() {
        return commonConfig;
    }

    public void setCommonConfig(CommonConfig commonConfig) {
        this.commonConfig = commonConfig;
    }

    /**
     * The user's unsent intervals, "s,e,ls,le;..." in seconds (server start and end, local start
     * and end), "" when none.
     */
    public synchronized String getCountTime(String userId) {
        return preferences.getString(COUNT_TIME_PREFIX + userId, "");
    }

    public synchronized void addCountTime(String userId, long serverStart, long serverEnd, long localStart, long localEnd) {
        String row = serverStart + "," + serverEnd + "," + localStart + "," + localEnd + ";";
        preferences.edit().putString(COUNT_TIME_PREFIX + userId, getCountTime(userId) + row).commit();
    }

    public synchronized void clearCountTime(String userId) {
        preferences.edit().remove(COUNT_TIME_PREFIX + userId).commit();
    }

    /**
     * (title, content) of the tip for key 7 to 10, null for adults and other keys.
     */
    public Tuple getAntiAddictionFeedBack(int accountType, int key) {
        if (accountType == AntiAddictionKit.USER_TYPE_ADULT || key < 7 || key > 10) {
            return null;
        }
        return Tuple.create(TIP_TITLE, (isRealName(accountType) ? MINOR_TIPS : UNREAL_NAME_TIPS)[key - 7]);
    }

    /**
     * Whether the account type is one of a user who gave a real name (not unknown or unreal-name).
     */
    public static boolean isRealName(int accountType) {
        return accountType != AntiAddictionKit.USER_TYPE_UNKNOWN && accountType != AntiAddictionKit.USER_TYPE_UNREALNAME;
    }
}
