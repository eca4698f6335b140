/*
 * Keeps the signed-in account as one static XDUser instance, where null means no session, and
 * fills it from login JSON. setUser builds a fresh instance whenever the JSON's token differs from
 * the current one, and carries over the login-success flag. setUserByToken fills the same instance
 * from profile JSON, taking its session token from XDStoreToken. The static setters write into
 * that instance and do nothing while it is null. logout clears the stored tokens and cookies, then
 * drops the instance. Several instance getters read the static instance rather than this, so on
 * any object they return the current session's values.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;

import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
    /**
     * The single shared session. Every static setter checks it for null first, so calls made
     * before login are silently ignored.
     */
    private static XDUser user = null;

    private int authoriz_state;

    public int getAuthoriz_state() {
        return authoriz_state;
    }

    public static void setAuthoriz_state(int authoriz_state) {
        if (user != null) {
            user.authoriz_state = authoriz_state;
        }
    }

    public static void setPhone(String phone) {
        if (user != null) {
            user.phone = phone;
        }
    }

    public static void setFullName(String fullName) {
        if (user != null) {
            user.fullName = fullName;
        }
    }

    public static void setIdCartNumber(String idCartNumber) {
        if (user != null) {
            user.idCardNumber = idCartNumber;
        }
    }

    public static void setTapTapId(String taptapId) {
        if (user != null) {
            user.taptap_id = taptapId;
        }
    }

    public static void setTapTapName(String tapName) {
        if (user != null) {
            user.taptap_name = tapName;
        }
    }

    /**
     * roleAvatar is reset because it belongs to the previous avatar URL; setRoleAvatar must be
     * called again for the new one.
     */
    public static void setRole(String roleId, String roleName, String roleAvatarUrl) {
        if (user != null) {
            user.roleId = roleId;
            user.roleName = roleName;
            user.roleAvatarUrl = roleAvatarUrl;
            user.roleAvatar = null;
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleAvatarUrl() {
        return roleAvatarUrl;
    }


    /**
     * id holds the session token, which comes from getToken(json) or XDStoreToken, and RealID
     * holds the account id. isGuester compares the two, and hasLoggedin treats an empty id as
     * logged out.
     */
    private String id = "";
    private String RealID = "";
    private String name = "";
    private JSONObject start_params = null;
    private JSONObject origin_data = null;
    private String site = "";
    private boolean isBinded = false;
    private String xd_id = "";
    private String phone = "";
    private String fullName = null;
    private String idCardNumber = null;
    private String taptap_id = null;
    private String taptap_name = null;
    private String userInfo = "";


    private String roleId = null;
    private String roleName = null;
    private String roleAvatarUrl = null;
    private Bitmap roleAvatar = null;


    private String antiAnddictionToken = "";
    private String authErrorInfo = "";
    private String game = "";
    private int fcm = 0;
    private boolean isLoginSuccess = false;
    private boolean isAnonymous;



    public XDUser(){
    }

    /**
     * The token is computed and handed to XDStoreToken before RealID is read. RealID prefers
     * "uuid", then "user_id". If neither key is present, or reading fails, RealID stays "" while
     * id is still set.
     */
    private XDUser(JSONObject json){
        id = XDUser.getToken(json);
        XDStoreToken sToken = new XDStoreToken(XDPlatform._context);
        sToken.setToken(id);

        try {
            if (json.has("uuid")) {
                RealID = json.getString("uuid");
            } else if (json.has("user_id")) {
                RealID = json.getString("user_id");
            } else {
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static XDUser getUser() {
        return  user;
    }

    /**
     * Both conditions are needed: a blank XDUser() created by setUserByToken exists but counts as
     * logged out until its id is non-empty.
     */
    public static boolean hasLoggedin() {
        return user != null && !user.id.equals("");
    }

    /**
     * Example: with the current id "abc", hasLoggedin("abc") is true and hasLoggedin("xyz") is
     * false. It is always false when no one is logged in.
     */
    public static boolean hasLoggedin(String token) {
        return hasLoggedin() && user.id.equals(token);
    }

    public static boolean hasLoggedin(JSONObject json) {
        return hasLoggedin(XDUser.getToken(json));
    }




    public static boolean hasLoginSuccess() {
        return hasLoggedin() && user.isLoginSuccess;
    }

    /**
     * Precondition: a current user must exist. With user null this throws NullPointerException.
     */
    public static String getUserName() {
        return user.name;
    }

    /**
     * Uses "lastsid" when present, otherwise "newsid". It throws JSONException if "newsid" is also
     * missing.
     */
    private String getCurrentServerId() throws JSONException {
      return origin_data.has("lastsid")?origin_data.getString("lastsid"):origin_data.getString("newsid");
    }

    /**
     * The session instance is dropped only when hasLoggedin is true, so an instance whose id is ""
     * survives logout. The token stores, cookies, AUTOLOGINURL and Tap token are cleared in every
     * case.
     */
    public static void logout() {
        new XDStoreToken(XDPlatform._context).cleanToken();
        XDHTTPService.clearAllCookie();
        new XDthirdAccesstoken(XDPlatform._context).cleanToken();
        if (hasLoggedin())
            user = null;
        XDLoginService.AUTOLOGINURL = "";
        TapBindHelper.clearCurrentTapToken();
    }

    /**
     * Key precedence is "access_token" (any type, via toString), then "uuid", then "id". A
     * non-string "uuid" or "id" fails the cast and yields "". If no key is present, the result is
     * "" too.
     */
    private static String getToken(JSONObject json) {
        String token = "";
        try {
            if (json.has("access_token")) {
                token = json.get("access_token").toString();
            } else if (json.has("uuid")) {
                token = (String) json.get("uuid");
            } else if(json.has("id")) {
                token = (String) json.get("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
        return token;
    }

    /**
     * If the JSON's token already matches the session, the existing instance is returned
     * untouched. Example: current id "a" with isLoginSuccess true and JSON access_token "b" gives
     * a new instance with id "b" and isLoginSuccess still true.
     */
    public static XDUser setUser(JSONObject json) {
        if (!XDUser.hasLoggedin(json)) {
            boolean isLogin = false;
            if (user != null){
                isLogin = user.isLoginSuccess;
            }

            user = new XDUser(json);
            user.isLoginSuccess = isLogin;
        }
        return user;
    }

    public String getID() {
        return user != null ? user.RealID : "";
    }
    public String getToken() { return user != null ? user.id : "";}
    public String getSite() { return user != null ? user.site : "";}

    /**
     * With no session it reports code 6 to the platform listener. "name" is written before "site"
     * is read, so JSON lacking "site" updates the name only.
     */
    public static void setUserName(JSONObject json) {
        try {

            if (user == null){
                XDPlatform.getLis().onResult(6, "内部异常");
                return;
            }
            user.name = json.getString("name");
            user.site = json.getString("site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty instance when none exists and takes id from the stored token. "id" and
     * "name" are required: a JSONException at any step prints and skips the rest of the fields,
     * yet the user is still returned.
     */
    public static XDUser setUserByToken(JSONObject json) {
        if (user == null){
            user = new XDUser();
        }
        XDStoreToken sToken = new XDStoreToken(XDPlatform._context);
        user.id = sToken.getToken();

        try {
            user.RealID = json.getString("id");
            user.name = json.getString("name");
            // optString yields the text of "userInfo" even when it is a JSON object. The block
            // further down then reads the same key as an object.
            user.userInfo = json.optString("userInfo","");

            if (json.has("site")) {
                user.site = json.getString("site");
                // An empty site makes the token equal the account id, which makes isGuester true.
                // Example: RealID "123" with site "" gives id "123".
                if (user.site.equals("")) user.id = user.RealID;
            }

            if (json.has("tmp_to_xd"))
                user.isBinded = json.getBoolean("tmp_to_xd");
            if (json.has("xd_id"))
                user.xd_id = json.getString("xd_id");
            if (json.has("phone"))
                user.phone = json.getString("phone");
            if(json.has("authoriz_state")){
                user.authoriz_state = json.getInt("authoriz_state");
            }
            if (json.has("userInfo")){
                JSONObject userInfoObj = json.getJSONObject("userInfo");
                // Overrides any top-level "phone". "mobile", "fullName" and "idCardNumber" are all
                // required, and a missing one aborts every later field, including the taptap and
                // anti-addiction values.
                user.phone = userInfoObj.getString("mobile");
                user.fullName = userInfoObj.getString("fullName");
                user.idCardNumber = userInfoObj.getString("idCardNumber");
            }
            if (json.has("taptap_id"))
                user.taptap_id = json.getString("taptap_id");
            if (json.has("taptap_nickname"))
                user.taptap_name = json.getString("taptap_nickname");

            if (json.has("anti_addiction_token")) user.antiAnddictionToken = json.getString("anti_addiction_token");
            if (json.has("game")) user.game = json.getString("game");
            if (json.has("fcm")) user.fcm = json.getInt("fcm");
            // Only the integer 1 means anonymous. Any other value sets false, and an absent key
            // keeps the previous value.
            if (json.has("is_anonymous")) user.isAnonymous = json.getInt("is_anonymous") == 1 ;
            // Reset to "" when the key is absent, so a message from an earlier response does not
            // linger.
            if (json.has("shiming_failed_msg")) user.authErrorInfo = json.getString("shiming_failed_msg");
            else user.authErrorInfo = "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * True when the token equals the account id, for example after an empty site. A new XDUser()
     * also qualifies, since both fields start as "".
     */
    public boolean isGuester() {
        return id.equals(RealID);
    }

    public boolean isBinded() {
        return isBinded;
    }

    public String getAntiAnddictionToken() {
        return user != null ? user.antiAnddictionToken : "";
    }
    public String getAuthErrorInfo() {
        return authErrorInfo;
    }

    public String getGame() {
        return user != null ? user.game : "";
    }

    public int getFcmSwitch() {
        return user != null ? user.fcm : 0;
    }

    /**
     * Writes to the static session, not to this, and does nothing without a session.
     */
    public void setFcm(int fcm) {
        if (user != null) {
            user.fcm = fcm;
        }
    }

    public String getXdId() {
        return user != null ? user.xd_id : "";
    }

    public String getPhone() {
        return phone;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }
    public String getTaptap_id() {
        return taptap_id;
    }

    public String getTaptap_name() {
        return taptap_name;
    }
    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }


    public Bitmap getRoleAvatar() {
        return roleAvatar;
    }

    public void setRoleAvatar(Bitmap roleAvatar) {
        if (user != null) {
            user.roleAvatar = roleAvatar;
        }
    }

    public static void clearRole() {
        if (user != null) {
            user.roleId = null;
            user.roleName = null;
            user.roleAvatar = null;
            user.roleAvatarUrl = null;
        }
    }


    /**
     * Returns null without start_params. Otherwise it writes "sid" into the shared start_params
     * object itself and returns that object, so callers see and keep the mutation. A JSONException
     * leaves the previous "sid".
     */
    public JSONObject getStartParamByApp(String app) {
        if (start_params != null) {

            try {
                start_params.put("sid", getCurrentServerId());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            return null;
        }

        return start_params;
    }
    public JSONObject getStartParams() {
        if (start_params != null) {

            try {

                // Branch choice rests on "lastserver" but reads "lastsid" and
                // "newsid"/"newserver". A missing key throws after "app" has already been put,
                // leaving the object partly updated.
                if (origin_data.has("lastserver")) {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("lastsid"));
                    start_params.put("servername", origin_data.getString("lastserver"));
                    start_params.put("type", "lastserver");
                } else {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("newsid"));
                    start_params.put("servername", origin_data.getString("newserver"));
                    start_params.put("type", "newserver");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            return null;
        }

        return start_params;
    }

    public boolean isLoginSuccess() {
        return isLoginSuccess;
    }

    public void setLoginSuccess(boolean loginSuccess) {
        isLoginSuccess = loginSuccess;
    }


    public boolean isAnonymous() {
        return isAnonymous;
    }
}
