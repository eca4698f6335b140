/*
 * Thin static bridge to the GDTAction SDK: init checks the credentials before starting it, and the
 * two sendCustomEvent overloads forward actions to GDTAction.logAction. Errors are reported only
 * through the shared callback, so setAdsSdkCallback must run before init for a bad appId or key to
 * be heard.
 */
package com.xd.ads.gdtAction;

import android.content.Context;

import com.qq.gdt.action.GDTAction;
import com.xd.ads.XDAdSdkCallback;
import com.xd.ads.XDAdsActionTypeConstant;

import org.json.JSONObject;

public class GDTSdk {

    /**
     * Shared by all callers; it stays null until set, and while null, validation failures in init
     * are dropped silently.
     */
    private static XDAdSdkCallback adsSdkCallback;

    public static XDAdSdkCallback getAdsSdkCallback() {
        return adsSdkCallback;
    }

    public static void setAdsSdkCallback(final XDAdSdkCallback adsSdkCallback) {
        GDTSdk.adsSdkCallback = adsSdkCallback;
    }

    /**
     * @param context      上下文
     * @param appId        开发者账号
     * @param appSecretKey 开发者秘钥
     */
    public static void init(final Context context, final String appId, final String appSecretKey) {
        // Null and empty strings are both rejected; for example appId "" with any key reports
        // PARAMS_ERROR under the tag "init" and never calls GDTAction.init.
        if (null == appId || appId.length() == 0
                || null == appSecretKey || appSecretKey.length() == 0) {
            if (adsSdkCallback != null) {
                adsSdkCallback.onError("init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(),
                        "初始化参数出错 appId 或 appSecretKey无效");
            }
            return;
        }
        // Reached only with two non-empty strings; the context is passed on as given.
        GDTAction.init(context, appId, appSecretKey);
    }


    /**
     * 行为类型
     */
    public static void sendCustomEvent(final XDAdsActionTypeConstant xdAdsActionTypeConstant,
                                       final JSONObject jsonObject) {
        // Maps the enum to the SDK's action name; a null constant makes the switch throw
        // NullPointerException before any logging.
        String actionType;
        switch (xdAdsActionTypeConstant) {
            case ADD_TO_CART:
                actionType = "ADD_TO_CART";
                break;
            case RATE:
                actionType = "RATE";
                break;
            case REGISTER:
                actionType = "REGISTER";
                break;
            case START_APP:
                actionType = "START_APP";
                break;
            case PAGE_VIEW:
                actionType = "PAGE_VIEW";
                break;
            case APPLY:
                actionType = "APPLY";
                break;
            case SHARE:
                actionType = "SHARE";
                break;
            case SEARCH:
                actionType = "SEARCH";
                break;
            case CONSULT:
                actionType = "CONSULT";
                break;
            case NAVIGATE:
                actionType = "NAVIGATE";
                break;
            case PURCHASE:
                actionType = "PURCHASE";
                break;
            case DOWNLOAD_APP:
                actionType = "DOWNLOAD_APP";
                break;
            case CLAIM_OFFER:
                actionType = "CLAIM_OFFER";
                break;
            case RESERVATION:
                actionType = "RESERVATION";
                break;
            case VIEW_CONTENT:
                actionType = "VIEW_CONTENT";
                break;
            case COMPLETE_ORDER:
                actionType = "COMPLETE_ORDER";
                break;
            case ADD_TO_WISHLIST:
                actionType = "ADD_TO_WISHLIST";
                break;
            case INITIATE_CHECKOUT:
                actionType = "INITIATE_CHECKOUT";
                break;
            case PRODUCT_RECOMMEND:
                actionType = "PRODUCT_RECOMMEND";
                break;
            case UPDATE_LEVEL:
                // These six cases take their name from the constant's getType value instead of a
                // literal, so the string sent depends on how the enum defines it.
                actionType = XDAdsActionTypeConstant.UPDATE_LEVEL.getType();
                break;
            case USER_UNIQUE_ID:
                actionType = XDAdsActionTypeConstant.USER_UNIQUE_ID.getType();
                break;
            case ACCESS_PAYMENT_CHANNEL:
                actionType = XDAdsActionTypeConstant.ACCESS_PAYMENT_CHANNEL.getType();
                break;
            case ACCESS_ACCOUNT:
                actionType = XDAdsActionTypeConstant.ACCESS_ACCOUNT.getType();
                break;
            case LOGIN:
                actionType = XDAdsActionTypeConstant.LOGIN.getType();
                break;
            case QUEST:
                actionType = XDAdsActionTypeConstant.QUEST.getType();
                break;
            // Any constant not listed above is dropped without calling logAction or the error
            // callback.
            default:
                return;
        }
        GDTAction.logAction(actionType, jsonObject);
    }

    /**
     * 自定义事件类型
     */
    public static void sendCustomEvent(final String actionType,
                                       final JSONObject actionParam) {
        // Passes the caller's name and params straight through with no checks, for action names
        // that the enum does not cover.
        GDTAction.logAction(actionType, actionParam);
    }

}
