/*
 * Forwards ad-attribution and game analytics events to the AppLog library. init builds the AppLog
 * configuration, and onPause and onResume pass lifecycle changes straight through. sendCustomEvent
 * with an action type routes each type one of two ways: to a typed method that reads named string
 * keys from a JSONObject and calls GameReportHelper, or to a generic AppLog event named by the
 * type. Malformed input goes through sendJsonError, which logs it and notifies the static
 * adsSdkCallback when one has been set. A few checks on empty or non-positive values only log and
 * drop the event.
 */
package com.xd.ads.teaAgent;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.xd.ads.XDAdSdk;
import com.xd.ads.XDAdSdkCallback;
import com.xd.ads.XDAdsActionTypeConstant;
import com.xd.ads.common.utils.AdsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TeaSdk
 */
public class TeaSdk {


    /**
     * Shared by all static methods and null until setAdsSdkCallback is called; while it is null,
     * parameter errors are only logged.
     */
    private static XDAdSdkCallback adsSdkCallback;


    public static XDAdSdkCallback getAdsSdkCallback() {
        return adsSdkCallback;
    }

    public static void init(Context context, String appName, String channel, int appId) {
        // Converts the numeric id to its decimal string, so 1234 becomes "1234", then takes the
        // same setup path.
        init(context, appName, channel, appId+"");
    }

    public static void init(Context context, String appName, String channel, String appId) {
        InitConfig config = new InitConfig(appId, channel);
        config.setAppName(appName);
        config.setEnablePlay(true);
        // The debug logger is attached only when XDAdSdk reports debug mode, so AppLog's internal
        // messages reach AdsLog.d only in that case.
        if (XDAdSdk.isDebug()) {
            config.setLogger(new DebugLogger());
        }
        AppLog.init(context, config);
    }

    /**
     * 手动触发app退出的统计
     */
    public static void onPause(Context context) {
        AppLog.onPause(context);
    }

    /**
     * 手动触发app进入的统计
     */
    public static void onResume(Context context) {
        AppLog.onResume(context);
    }

    /**
     * 发送接入账号事件
     */
    public static void sendAccessAccount(JSONObject accessAccountMap) {
        try {
            String type = accessAccountMap.getString("type");
            // Only the value "1" counts as success, and any other value becomes false. A missing
            // key throws and is reported through sendJsonError.
            boolean isSuccess = accessAccountMap.getString("isSuccess").equals("1");

            GameReportHelper.onEventAccessAccount(type, isSuccess);
        } catch (JSONException e) {
            sendJsonError("sendAccessAccount",e.getMessage());
        }
    }

    /**
     * 发送接入支付渠道
     *
     */
    public static void sendAccessPaymentChannelEvent(JSONObject accessPayMap) {
        // Same key rules as sendAccessAccount: a missing key goes to sendJsonError.
        try {
            String channel = accessPayMap.getString("channel");
            boolean isSuccess = accessPayMap.getString("isSuccess").equals("1");
            GameReportHelper.onEventAccessPaymentChannel(channel, isSuccess);
        } catch (JSONException e) {
            sendJsonError("sendAccessPaymentChannelEvent",e.getMessage());
        }
    }


    /**
     * 发送加入购物车事件
     */
    public static void sendAddCartEvent(JSONObject addCartMap) {
        try {
            String type = addCartMap.getString("type");
            String name = addCartMap.getString("name");
            String contentId = addCartMap.getString("contentID");
            // number arrives as a string, so a non-numeric value throws NumberFormatException,
            // which the catch of Exception below also routes to sendJsonError.
            int number = Integer.parseInt(addCartMap.getString("number"));
            boolean isSuccess = addCartMap.getString("isSuccess").equals("1");

            GameReportHelper.onEventAddCart(type, name, contentId, number, isSuccess);
        } catch (Exception e) {
            sendJsonError("sendAddCartEvent",e.getMessage());
        }
    }

    /**
     * 发送结账事件
     */
    public static void sendCheckoutEvent(JSONObject checkoutMap) {
        try {
            String type = checkoutMap.getString("type");
            String name = checkoutMap.getString("name");
            String contentId = checkoutMap.getString("contentID");
            int number = Integer.parseInt(checkoutMap.getString("number"));
            boolean isVirtualCurrency = checkoutMap.getString("isVirtualCurrency").equals("1");
            String virtualCurrency = checkoutMap.getString("virtualCurrency");
            String currency = checkoutMap.getString("currency");
            boolean isSuccess = checkoutMap.getString("isSuccess").equals("1");
            // amount is the one optional key here: when it is absent or cannot be converted it
            // becomes 0, and optInt also accepts a numeric string such as "30".
            int amount = checkoutMap.optInt("amount", 0);

            GameReportHelper.onEventCheckOut(type, name, contentId, number, isVirtualCurrency, virtualCurrency, currency, isSuccess, amount);
        } catch (Exception e) {
            sendJsonError("sendCheckoutEvent",e.getMessage());
        }
    }


    public static void sendCustomEvent(XDAdsActionTypeConstant actionType, JSONObject map) {
        // Types with a dedicated GameReportHelper call go to the matching typed method. The rest
        // are sent as generic AppLog events under the name returned by getType(), with map passed
        // through unchanged.
        switch (actionType) {
            case PAGE_VIEW:
                sendCustomEvent(XDAdsActionTypeConstant.PAGE_VIEW.getType(), map);
                break;
            case ADD_TO_CART:
                sendAddCartEvent(map);
                break;
            case REGISTER:
                sendRegisterEvent(map);
                break;
            case PURCHASE:
                sendPurchaseEvent(map);
                break;
            case ACCESS_ACCOUNT:
                sendAccessAccount(map);
                break;
            case USER_UNIQUE_ID:
                setUserUniqueId(map);
                break;
            case QUEST:
                sendQuestEvent(map);
                break;
            case UPDATE_LEVEL:
                sendUpdateLevelEvent(map);
                break;
            case ACCESS_PAYMENT_CHANNEL:
                sendAccessPaymentChannelEvent(map);
                break;
            case START_APP:
                sendCustomEvent(XDAdsActionTypeConstant.START_APP.getType(), map);
                break;
            case LOGIN:
                sendLoginEvent(map);
                break;
            case DOWNLOAD_APP:
                sendCustomEvent(XDAdsActionTypeConstant.DOWNLOAD_APP.getType(), map);
                break;
            case VIEW_CONTENT:
                sendViewContentEvent(map);
                break;
            case INITIATE_CHECKOUT:
                sendCheckoutEvent(map);
                break;
            case RATE:
                sendCustomEvent(XDAdsActionTypeConstant.RATE.getType(), map);
                break;
            case APPLY:
                sendCustomEvent(XDAdsActionTypeConstant.APPLY.getType(), map);
                break;
            case PRODUCT_RECOMMEND:
                sendCustomEvent(XDAdsActionTypeConstant.PRODUCT_RECOMMEND.getType(), map);
                break;
            case SHARE:
                sendCustomEvent(XDAdsActionTypeConstant.SHARE.getType(), map);
                break;
            case CONSULT:
                sendCustomEvent(XDAdsActionTypeConstant.CONSULT.getType(), map);
                break;
            case RESERVATION:
                sendCustomEvent(XDAdsActionTypeConstant.RESERVATION.getType(), map);
                break;
            case CLAIM_OFFER:
                sendCustomEvent(XDAdsActionTypeConstant.CLAIM_OFFER.getType(), map);
                break;
            case NAVIGATE:
                sendCustomEvent(XDAdsActionTypeConstant.NAVIGATE.getType(), map);
                break;
            case SEARCH:
                sendCustomEvent(XDAdsActionTypeConstant.SEARCH.getType(), map);
                break;
            case ADD_TO_WISHLIST:
                sendCustomEvent(XDAdsActionTypeConstant.ADD_TO_WISHLIST.getType(), map);
                break;
            case COMPLETE_ORDER:
                sendCustomEvent(XDAdsActionTypeConstant.COMPLETE_ORDER.getType(), map);
                break;
        }
    }

    /**
     * 自定义事件
     */
    public static void sendCustomEvent(String eventName, JSONObject params) {
        // A null or empty name is logged and dropped without reaching the error callback; params
        // is passed to AppLog as given.
        if (eventName == null || eventName.length() == 0) {
            AdsLog.e("sendCustomEvent 自定义事件名称不能为null或空字符串");
            return;
        }
        AppLog.onEventV3(eventName, params);
    }

    /**
     * Central error path for the typed senders: it logs the method name and message, then reports
     * PARAMS_ERROR with those same two values to the callback if one is set.
     */
    private static void sendJsonError(String method,String message){
        AdsLog.e("method = "+method+" error message = "+message);
        if(getAdsSdkCallback()!=null){
            getAdsSdkCallback().onError(method, XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(),message);
        }
    }

    /**
     * 发送登录事件
     */
    public static void sendLoginEvent(JSONObject loginMap) {
        try {
            String method = loginMap.getString("method");
            // isSuccess is read before the empty-method check, so a missing isSuccess key is
            // reported as an error even when method is empty.
            boolean isSuccess = loginMap.getString("isSuccess").equals("1");
            // An empty method is only logged and does not reach the error callback, unlike a
            // missing key.
            if (method.length() == 0) {
                AdsLog.e("sendLoginEvent method 参数不能为 null 或 空字符串");
                return;
            }
            GameReportHelper.onEventLogin(method, isSuccess);
        } catch (JSONException e) {
            sendJsonError("sendLoginEvent",e.getMessage());
        }
    }

    public static void sendViewContentEvent(JSONObject viewContentMap) {
        try {
            String type = viewContentMap.getString("type");
            String name = viewContentMap.getString("name");
            String contentID = viewContentMap.getString("contentID");
            GameReportHelper.onEventViewContent(type, name, contentID);
        } catch (JSONException e) {
            sendJsonError("sendViewContentEvent",e.getMessage());
        }
    }

    /**
     * 发送购买事件
     *
     */
    public static void sendPurchaseEvent(JSONObject purchaseMap) {

        // The descriptive fields use optString, so a missing type, name, contentID, channel or
        // currency is sent as an empty string instead of failing the event.
        String type = purchaseMap.optString("type");
        String name = purchaseMap.optString("name");
        String contentID = purchaseMap.optString("contentID");
        int number = 0;
        // number is optional. A missing key gives an empty string, parseInt throws, and the
        // swallowed exception leaves number at 0; "3" gives 3.
        try {
            number = Integer.parseInt(purchaseMap.optString("number"));
        } catch (Exception e) {

        }

        String channel = purchaseMap.optString("channel");
        String currency = purchaseMap.optString("currency");

        // isSuccess and amount are required; a missing key or a non-integer amount such as "9.99"
        // reaches sendJsonError.
        try {
            boolean issuccess = purchaseMap.getString("isSuccess").equals("1");
            int amount = Integer.parseInt(purchaseMap.getString("amount"));
            // An amount of "0" or "-5" parses fine but is rejected here with a log only, so no
            // purchase is reported and the error callback is not called.
            if (amount <= 0) {
                AdsLog.e("sendPurchaseEvent 金额必须大于0");
                return;
            }
            GameReportHelper.onEventPurchase(type, name, contentID, number, channel, currency, issuccess, amount);
        } catch (Exception e) {
            sendJsonError("sendPurchaseEvent",e.getMessage());
        }

    }

    /**
     * 发送任务事件
     *
     */
    public static void sendQuestEvent(JSONObject questMap) {

        // All six keys are required. Key and parameter names differ: "type" feeds description and
        // "desc" feeds memo. Any failure, including a bad number, goes to sendJsonError.
        try {
            String questId = questMap.getString("questID");
            String description = questMap.getString("type");
            String name = questMap.getString("name");
            int number = Integer.parseInt(questMap.getString("number"));
            String memo = questMap.getString("desc");
            boolean issuccess = questMap.getString("isSuccess").equals("1");
            GameReportHelper.onEventQuest(questId, name, description, number, issuccess, memo);
        } catch (Exception e) {
            sendJsonError("sendQuestEvent",e.getMessage());
            return;
        }
    }

    /**
     * 发送注册事件
     *
     */
    public static void sendRegisterEvent(JSONObject registerMap) {
        try {
            String method = registerMap.getString("method");
            boolean isSuccess = registerMap.getString("isSuccess").equals("1");
            // As in sendLoginEvent, an empty method is only logged, while a missing key goes to
            // sendJsonError.
            if (method.length() == 0) {
                AdsLog.e("sendRegisterEvent method 参数不能为 null 或 空字符串");
                return;
            }
            GameReportHelper.onEventRegister(method, isSuccess);
        } catch (JSONException e) {
            sendJsonError("sendRegisterEvent",e.getMessage());
        }
    }

    /**
     * 发送等级更新事件
     *
     */
    public static void sendUpdateLevelEvent(JSONObject levelMap) {
        try {
            // level is sent as a string. "abc" throws NumberFormatException and reaches
            // sendJsonError through the catch of Exception, while "0" parses and is dropped below
            // with only a log.
            int level = Integer.parseInt(levelMap.getString("level"));
            if (level <= 0) {
                AdsLog.e("sendUpdateLevelEvent  等级必须大于0");
                return;
            }
            GameReportHelper.onEventUpdateLevel(level);
        } catch (Exception e) {
            sendJsonError("sendUpdateLevelEvent",e.getMessage());
        }
    }

    /**
     * 设置用户唯一ID
     *
     * @param userIDMap 含用户唯一id
     */
    public static void setUserUniqueId(JSONObject userIDMap) {
        try {
            String userId = userIDMap.getString("userUniqueId");
            // An empty id is logged and AppLog.setUserUniqueID is not called; a missing key
            // instead goes to sendJsonError.
            if (userId.length() == 0) {
                AdsLog.e("用户唯一标识不能为null或空字符串");
                return;
            }
            AppLog.setUserUniqueID(userId);
        } catch (JSONException e) {
            sendJsonError("setUserUniqueId",e.getMessage());
        }
    }

    /**
     * 日志打印
     */
    private static class DebugLogger implements ILogger {
        @Override
        public void log(String msg, Throwable t) {
            // Appends the throwable's message directly after msg with no separator, so "send
            // failed" and "timeout" log as "send failedtimeout". With no throwable, only msg is
            // logged.
            AdsLog.d(msg + (t != null ? t.getMessage() : ""));
        }
    }

    /**
     * Replaces the shared callback used by sendJsonError; passing null turns error reporting back
     * into logging only.
     */
    public static void setAdsSdkCallback(XDAdSdkCallback adsSdkCallback) {
        TeaSdk.adsSdkCallback = adsSdkCallback;
    }
}
