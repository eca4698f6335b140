/*
 * Compares protocol version numbers from a server JSON object with versions saved in the
 * protocol_config preferences. It reports which keys need updating and can save the new versions.
 * One instance is created by the first getInstance call. It holds the activity weakly, and once
 * that activity is gone the checks return null or do nothing.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户协议/隐私协议，版本信息更新检测
 */
public class ProtocolConfigUtil {

    private static final String PROTOCOL_CONFIG_NAME = "protocol_config";
    private WeakReference<Activity> activity;
    private JSONObject versionList;

    private volatile static ProtocolConfigUtil instance;

    /**
     * Starts true and is set false once checkProtocolState finds any key with a saved version.
     * Nothing sets it back to true, so read it after calling checkProtocolState.
     */
    private boolean isFirstCheck = true;

    private ProtocolConfigUtil(Activity activity, JSONObject versionList) {
        this.activity = new WeakReference<>(activity);
        this.versionList = versionList;
    }

    /**
     * Double-checked locking on a volatile field. Later calls return the first instance and ignore
     * their arguments.
     */
    public static ProtocolConfigUtil getInstance(Activity activity, JSONObject versionList) {
        if (instance == null) {
            synchronized (ProtocolConfigUtil.class) {
                if (instance == null) {
                    instance = new ProtocolConfigUtil(activity, versionList);
                }
            }
        }
        return instance;
    }

    /**
     * 获取本地已保存的协议版本 -1为没有该类型协议
     */
    private int getProtocolVersion(String key){
       if (activity != null && activity.get() != null) {
           SharedPreferences preferences = activity.get().getSharedPreferences(PROTOCOL_CONFIG_NAME, Context.MODE_PRIVATE);
           return preferences.getInt(key, -1);
       }
       return -1;
    }

    /**
     * 检测协议版本是否有更新 并返回待更新的协议
     */
    public String checkProtocolState(){
        if (activity != null && activity.get() != null && versionList != null) {
            List<String> protocolKeys = new ArrayList<>();
            Iterator<String> iterator = versionList.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                
                int localVersion = getProtocolVersion(key);
                int netVersion = versionList.optInt(key, -1);
                
                if (localVersion != -1) {
                    isFirstCheck = false;
                }
                
                // A key with no saved version (-1) is listed whenever the server version is 0 or
                // more. Example: saved {a:1} against server {a:2, b:0} lists both keys, giving
                // "a_b". Non-integer server values read as -1 and are never listed.
                if (localVersion < netVersion) {
                    protocolKeys.add(key);
                }
                
            }
            
            int length = protocolKeys.size();
            StringBuilder typeBuilder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                if (i != 0) {
                    typeBuilder.append("_");
                }
                typeBuilder.append(protocolKeys.get(i));
            }
            // Returns "" when no server version is newer.
            return typeBuilder.toString();
        }
        return null;
    }

    /**
     * 是否为首次更新
     * @return 是否为首次更新
     */
    public boolean isFirstCheck(){
        return isFirstCheck;
    }

    /**
     * 设置新的协议版本
     */
    public void setProtocolVersion(String key, int value){
        if (activity != null && activity.get() != null) {
            SharedPreferences preferences = activity.get().getSharedPreferences(PROTOCOL_CONFIG_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * 更新协议信息
     */
    public void updateProtocolVersions(){
        if (activity != null && activity.get() != null && versionList != null) {
            Iterator<String> iterator = versionList.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Saves every server key; a non-integer value is saved as -1.
                setProtocolVersion(key, versionList.optInt(key, -1));
            }
        }
    }

}
