/*
 * Fetches the unread notice count for a client from the region's feed API and reports it as a
 * string to a listener. The GET is signed with a MAC authorization header derived from the access
 * token. A single shared instance holds the listener and the last outcome. Calls made within 60
 * seconds of the last request skip the network and replay the cached count or failure. The request
 * runs on a new thread, and results arrive on the Android main thread.
 */
package com.tds.moment;

import android.util.Base64;

import com.tds.common.net.ResponseBean;
import com.tds.common.net.Skynet;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.moment.entities.NoticeInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NoticeHandler {

    /**
     * Created once by getInstance; later listeners passed there are ignored.
     */
    private static NoticeHandler noticeHandler;
    private NoticeListener noticeListener;

    //节流时间，相隔X秒
    private volatile long lastSendTime = 0;

    //上次请求是否成功
    private volatile boolean lastSuccess = false;

    /**
     * Sum of the app and user notice counts from the last successful response, replayed during the
     * throttle window.
     */
    private volatile int noticeNum = 0;

    public interface NoticeListener {
        void onGetNoticeSuccess(String msg);

        void onGetNoticeFail(String msg);
    }

    private NoticeHandler(NoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    /**
     * Computes an HMAC-SHA1 of signStr (UTF-8) using the key's bytes, then Base64-encodes it
     * without line breaks. Any failure returns null, which makes the header builder return null so
     * the request goes out without authorization.
     */
    private String doSign(String key, String signStr) {
        SecretKeySpec signKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signKey);
            return Base64.encodeToString(mac.doFinal(signStr.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
        根据 URL 和 accessToken 生成 OAuth 2.0 "MAC" Token
    */
    private String getAuthorizationSign(String urlStr, AccessToken accessToken) {
        // The host chosen here must match the host inside urlStr, because it is used both to cut
        // out the path and as a signed field.
        String hostName;
        if(TapTapMomentSdk.isCN){
            hostName = "service-one.example";
        }else{
            hostName = "service-two.example";
        }

        int portNum = 443;

        String nonce = Utils.randomStr(5);
        long tsNow = System.currentTimeMillis() / 1000;

        int hostIndex = urlStr.indexOf(hostName);
        String path = urlStr.substring(hostIndex + hostName.length());

        String id = accessToken.kid;
        String key = accessToken.mac_key;
        
        // The seven fields become one line each. With ts 100 and nonce abcde this gives
        // "100\nabcde\nGET\n/path\nhost\n443\n\n": the trailing empty field plus the appended
        // newline end the string with a blank line.
        List<String> result = new ArrayList<>();
        result.add(tsNow+"");
        result.add(nonce);
        result.add("GET");
        result.add(path);
        result.add(hostName);
        result.add(portNum+"");
        result.add("");

        //手动在最后一行拼接换行符
        String mac = doSign(key, result.toString().replace("[","").replace("]","").replace(", ","\n") + "\n");
        if (mac != null) {
            // The header carries the token id, timestamp, nonce and Base64 MAC, each in double
            // quotes and separated by commas.
            StringBuilder sb = new StringBuilder();
            sb.append("MAC id=\"");
            sb.append(id);
            sb.append("\",ts=\"");
            sb.append(tsNow);
            sb.append("\",nonce=\"");
            sb.append(nonce);
            sb.append("\",mac=\"");
            sb.append(mac);
            sb.append("\"");
            return sb.toString();
        }
        return null;
    }

    /**
     * The null check isn't synchronized, so only the first call's listener is kept.
     */
    public static NoticeHandler getInstance(NoticeListener noticeListener) {
        if (noticeHandler == null) {
            noticeHandler = new NoticeHandler(noticeListener);
        }
        return noticeHandler;
    }

    /**
     * 观察论坛通知
     */
    public synchronized void startObserverNotice(final String clientId,AccessToken accessToken) {
        // Without a listener nothing is sent, and the throttle time isn't updated.
        if (noticeListener == null) {
            return;
        }
        long currentTs = System.currentTimeMillis() / 1000;
        // The interval must exceed 60 seconds strictly; a call exactly 60 seconds later still
        // replays the cached result.
        if (currentTs - lastSendTime > 60) {
            String xUA = "";
            String clientVersion = TapTapMomentSdk.SDK_VERSION_NAME;
            int clientCode = TapTapMomentSdk.SDK_VERSION;
            String title;
            if(TapTapMomentSdk.isCN){
                title = "itkMoments";
            }else{
                title = "itkMomentsIntl";
            }
            try {
                // The client descriptor is URL-encoded into one X-UA query parameter. If encoding
                // fails, xUA stays empty and the request is still sent.
                xUA = "&X-UA=" + URLEncoder.encode("V=1&PN=" + title + "&VN_CODE=" + clientCode + "&VN=" + clientVersion + "&LANG=" + Locale.getDefault().getLanguage() + "&LOC=" + Locale.getDefault().getCountry(), "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }
            String url;
            if(TapTapMomentSdk.isCN){
                url = "https://service-one.example/";
            }else{
                url = "https://service-two.example/";
            }
            // This exact string is both signed and requested, so the signed path matches what the
            // server receives.
            final String requestUrl = url + "api/feed/v6/reminder-with-user?client_id=" + clientId + xUA;

            Map<String, String> header = new HashMap<>();
            String macHeader = getAuthorizationSign(requestUrl, accessToken);
            if (macHeader != null) {
                header.put("authorization", macHeader);
            }
            // Query parameters are already in requestUrl, so the separate parameter map is empty.
            Skynet.getInstance().getTdsApiClient(TapTapMomentSdk.SDK_NAME).getAsync(
                    new TypeRef<ResponseBean<NoticeInfo>>() {},
                    requestUrl,
                    new HashMap<String, String>(),
                    header
            ).subscribeOn(
                    Schedulers.newThread()
            ).observeOn(
                    AndroidSchedulers.mainThread()
            ).subscribe(
                    new Action1<ResponseBean<NoticeInfo>>() {
                        @Override
                        public void call(ResponseBean<NoticeInfo> noticeInfoResponseBean) {
                            // Success requires both the success flag and non-null data; anything
                            // else reports "no data".
                            if (noticeInfoResponseBean.success) {
                                NoticeInfo bean = noticeInfoResponseBean.data;
                                if (bean != null) {
                                    noticeNum = bean.appNoticeNum + bean.userNoticeNum;
                                    lastSuccess = true;
                                    noticeListener.onGetNoticeSuccess(noticeNum+"");
                                    return;
                                }
                            }
                            lastSuccess = false;
                            noticeListener.onGetNoticeFail("no data");
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            lastSuccess = false;
                            noticeListener.onGetNoticeFail(
                                    throwable != null ? throwable.getMessage() : ""
                            );
                        }
                    }
            );
            // The time is recorded when the request is issued, not when it completes. A call
            // during an in-flight request therefore replays the previous state, which is a "no
            // data" failure before any success.
            lastSendTime = currentTs;
        } else {
            // Replays the last outcome without touching the network.
            if (lastSuccess) {
                noticeListener.onGetNoticeSuccess(noticeNum+"");
            } else {
                noticeListener.onGetNoticeFail("no data");
            }
        }

    }
}
