/*
 * Chooses per-game-type variants of UI layout names, a theme color, login and guest endpoints and
 * the real-name verification dialog by comparing XDCore.mGametype with the game type constants on
 * every call. Nothing is cached, so a change to mGametype shows up in the next call. Layout, color
 * and dialog choices split only on the TapTap type. The login and guest endpoint choices give the
 * Moment type the same newer path as TapTap. The real-name overloads forward their arguments to
 * GameAuthDialog or RealNameAndPhoneDialog, adapting the shared BackPressListener to each dialog's
 * own listener interface.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;

import org.json.JSONObject;

public class SpecialGameUtil {

    public static boolean isTapTapGame(){
        return XDCore.mGametype == XDCore.XDGameType.XDGameTypeTapTap;
    }

    public static boolean isMomentGame(){
        return XDCore.mGametype == XDCore.XDGameType.XDGameTypeMoment;
    }

    /**
     * The layout getters here, for the alert, limit-tip and real-name layouts, each pick between
     * two name strings. Any game type other than TapTap, including Moment, gets the second one.
     */
    public static String getUserCenterLayout(){
        if (isTapTapGame()) {
            return "usercenter_new";
        } else {
            return "usercenter";
        }
    }

    public static String getAlertLayout(){
        if (isTapTapGame()) {
            return "alert_container_taptap";
        } else {
            return "alert_container";
        }
    }

    public static String getGameLimitLayout(){
        if (isTapTapGame()) {
            return "game_limit_tip";
        } else {
            return "dialog_guest_tip";
        }
    }

    /**
     * Colors are returned as #RRGGBB strings, and non-TapTap types get the second one.
     */
    public static String getMainColor(){
        if (isTapTapGame()) {
            return "#00B9C8";
        } else {
            return "#FF6600";
        }
    }

    /**
     * Returns a prefix ending in access_token=, so the caller appends the token directly. The
     * prefix is the same for every game type.
     */
    public static String getUserInfoUrl(){
        return "https://api-sdk.sdkvendor.example/v2/user?access_token=";
    }

    /**
     * Third-party login endpoints use the v3 path for the TapTap and Moment types and v2 for the
     * rest. getTapTapLoginUrl, getQQLoginUrl and getAppleLoginUrl follow the same rule.
     */
    public static String getWXLoginUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v3/authorizations/weixin";
        } else {
            return "https://api-sdk.sdkvendor.example/v2/authorizations/weixin";
        }
    }

    public static String getTapTapLoginUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v3/authorizations/taptap";
        } else {
            return "https://api-sdk.sdkvendor.example/v2/authorizations/taptap";
        }
    }

    public static String getQQLoginUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v3/authorizations/qq";
        } else {
            return "https://api-sdk.sdkvendor.example/v2/authorizations/qq";
        }

    }

    public static String getAppleLoginUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v3/authorizations/apple";
        } else {
            return "https://api-sdk.sdkvendor.example/v2/authorizations/apple";
        }
    }

    /**
     * Guest endpoints sit one version below the login ones: v2 for TapTap and Moment, v1
     * otherwise.
     */
    public static String getGuestBindUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v2/user/bind_tmpuser";
        } else {
            return "https://api-sdk.sdkvendor.example/v1/user/bind_tmpuser";
        }
    }

    public static String getCreateGuestUrl() {
        if (isTapTapGame() || isMomentGame()) {
            return "https://api-sdk.sdkvendor.example/v2/user/create_tmpuser";
        } else {
            return "https://api-sdk.sdkvendor.example/v1/user/create_tmpuser";
        }
    }

    public static String getRealNameLayout(){
        if (isTapTapGame()) {
            return "gameauth";
        } else {
            return "viewpage_name_phone_container";
        }
    }

    /**
     * Each real-name overload routes to GameAuthDialog for the TapTap type and to
     * RealNameAndPhoneDialog for every other type, passing its arguments unchanged.
     */
    public static void openRealNameDialog(){
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog();
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
        }
    }

    public static void openRealNameDialog(int requestCode){
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog(requestCode);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(requestCode);
        }
    }

    public static void openRealNameDialog(OnResultListener callback, int requestCode) {
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog(callback, requestCode);
        } else {
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(callback, requestCode);
        }
    }

    /**
     * Defaults onlyPayFailed to true.
     */
    public static void openRealNameDialog(OnResultListener callback, int requestCode, BackPressListener backPressListener) {
        openRealNameDialog(callback, requestCode, backPressListener, true);
    }

    /**
     * The shared listener is wrapped because each dialog declares its own BackPressListener type.
     * A null listener stays null for whichever dialog opens.
     */
    public static void openRealNameDialog(OnResultListener callback, int requestCode, BackPressListener backPressListener, boolean onlyPayFailed) {
        GameAuthDialog.BackPressListener gameAuthBackListener = null;
        if (backPressListener != null) {
            gameAuthBackListener = new GameAuthDialog.BackPressListener() {
                @Override
                public void onBack() {
                    backPressListener.onBack();
                }
            };
        }
        if (isTapTapGame()) {
            GameAuthDialog.openGameAuthDialog(callback, requestCode, gameAuthBackListener, onlyPayFailed);
        } else {
            RealNameAndPhoneDialog.BackPressListener realNameBackListener = null;
            if (backPressListener != null){
                realNameBackListener = new RealNameAndPhoneDialog.BackPressListener() {
                    @Override
                    public void onBack() {
                        backPressListener.onBack();
                    }
                };
            }
            RealNameAndPhoneDialog.openRealNameAndPhoneDialog(callback, requestCode, realNameBackListener, onlyPayFailed);
        }
    }

    /**
     * Runs the verification check with the caller's context and verify JSON, on the same dialog
     * class the open methods pick.
     */
    public static void checkRealName(Context pActivity, JSONObject verify, OnResultListener callback, int requestCode) {
        if (isTapTapGame()) {
            GameAuthDialog.checkRealName(pActivity, verify, callback, requestCode);
        } else {
            RealNameAndPhoneDialog.checkRealName(pActivity, verify, callback, requestCode);
        }
    }

    /**
     * A back-press callback that does not depend on either dialog, so callers need neither
     * dialog's listener type.
     */
    public interface BackPressListener{
        void onBack();
    }
}
