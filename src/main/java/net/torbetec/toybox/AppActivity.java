/*
 * Connects a Cocos2d-x game's native side to Android and third-party SDKs. The one activity stores
 * itself in a static field in onCreate, and the static helpers reach the platform through that
 * reference. Native code calls these static methods to start the SDKs, log in, pay, share images
 * to WeChat, QQ and Weibo, track analytics events and read device and file facts. Results travel
 * back through the XDSDK callback registered in initSDK, which queues each outcome on the GL
 * thread and calls the matching native method. initSDK must run before the lifecycle hooks forward
 * anything to the SDKs, because they check isSDKinited, and before QQ or Weibo sharing, because
 * those APIs are created there.
 */
package net.torbetec.toybox;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.taptap.forum.TapTapSdk;
import com.tds.tapdb.sdk.TapDB;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.tersafe2.TP2Sdk;
import com.xd.anothereden.R;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torbetec.cocos2dx.network.HeaderUtil;
import net.torbetec.cocos2dx.network.Reachability;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity implements WbShareCallback {
    /**
     * Set in onCreate and read by the static helpers, so a helper that uses it finds it null if
     * called before the activity is created.
     */
    private static AppActivity sActivity = null;
    private static final String TAG = "AppActivity";
    private static final String XD_APP_ID = "YOUR_XD_APP_ID";
    private static IWBAPI mWeiboAPI;
    private static Tencent mTencent;
    private static IWXAPI mWXApi;
    private static MtpTssInfoReceiver mTssInfoReceiver;
    /**
     * Becomes true only as the last step of initSDK. onPause, onResume and onStop forward to the
     * SDKs only while it is set, so if initSDK throws part way through it stays false.
     */
    public static boolean isSDKinited = false;
    private static String mUserAgent;
    /**
     * Set by initSDK when the reported GLES version is above 3.0, and false until initSDK runs.
     */
    private static boolean supportAstc = false;
    /**
     * Request codes sent with the storage permission requests, one code per permission.
     */
    private static final int XD_SHARE_WRITE = 10013;
    private static final int XD_SHARE_READ = 10014;
    /**
     * When true, checkAllPhase unpacks the bundled packs assets to writable storage. When false,
     * checkAllPhase returns true without touching the disk.
     */
    private static boolean allPhase = false;
    private static int bufferCount;
    private static MappedByteBuffer[] mappedByteBuffers;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is already in effect when the base class
        // builds its views.
        setTheme(R.style.ToyboxAppTheme);
        super.onCreate(savedInstanceState);

        //屏幕长亮
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The screen is kept on twice, through the window flag and through the base class's
        // setKeepScreenOn. The line above makes the volume keys adjust the music stream.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setKeepScreenOn(true);

        // Assigned before initCricket and HeaderUtil.init run, so anything reached from them that
        // goes through the static helpers already has the activity.
        sActivity = this;
        //android 全屏模式
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        initCricket();
        HeaderUtil.init(this);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView rtn = new Cocos2dxGLSurfaceView(this);
        // Requests 8 bits for each RGBA channel, a 24-bit depth buffer and an 8-bit stencil
        // buffer.
        rtn.setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        return rtn;
    }

    //微信分享
    public static void weixinShareWithImagePath(String path, int sence) {
        System.out.println("xd:微信分享图片路径:" + path);
        Bitmap bitmap = getBitmapFormPath(path);
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        // The 150x150 thumbnail must be scaled before the source bitmap is recycled, because
        // recycle frees its pixels. bmpToByteArray then recycles the thumbnail itself after
        // encoding it as PNG.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is "img" followed by the current millisecond count, so two requests get the same
        // id only if they are built in the same millisecond.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // A sence of 1 selects the timeline scene. Any other value, including 0 or a negative
        // number, sends to a chat session.
        if (sence == 1) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // mWXApi is assigned in initSDK.
        mWXApi.sendReq(req);
    }

    //QQ分享
    public static void qqShareWithImagePath(String path, int type) {
        // Returns without doing anything until initSDK has created the QQ instance.
        if (mTencent == null)
            return;

        // The permission request does not wait for the user's answer, so the file work below
        // starts at once.
        checkAndRequestStoragePermissions();

        String localCacheName = "qqShareCache.png";
        String localPhotoPath = Environment.getExternalStorageDirectory() + "/" + localCacheName;

        if (!TextUtils.isEmpty(localPhotoPath)) {
            File file = new File(localPhotoPath);
            if (file.exists())
                file.delete();
        }

        Bitmap bitmap = getBitmapFormPath(path);
        localCacheName = "qqShareCache.jpg";
        // The decoded image is written again as a quality-100 JPEG in the external storage root,
        // replacing any older copy, and QQ is given that local copy instead of the caller's path.
        localPhotoPath = bitmapSaveToLocaPath(bitmap, localCacheName);

        System.out.println("xd:QQ分享图片路径:" + path);
        QQShareListener listener = new QQShareListener();
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, localPhotoPath);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "另一个伊甸");
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        // Any positive type adds the Qzone auto-open flag. A type of 0 or below leaves it out.
        if (type > 0) {
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
        }
        // The outcome of the share is reported to the new QQShareListener.
        mTencent.shareToQQ(sActivity, params, listener);
    }

    //微博分享
    public static void weiboShareWithImagePath(String path) {
        // Returns without sharing until initSDK has created the Weibo API.
        if (mWeiboAPI == null) {
            return;
        }
        System.out.println("xd:微博分享图片路径:" + path);
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        Bitmap bitmap = getBitmapFormPath(path);

        imageObject.setImageData(bitmap);
        weiboMessage.imageObject = imageObject;
        // The result comes back through onComplete, onError and onCancel on this activity, because
        // onActivityResult passes the result intent to doResultIntent with this activity as the
        // callback.
        mWeiboAPI.shareMessage(sActivity, weiboMessage, false);
    }

    public static boolean checkAllPhase() {
        //解压资源
        if (allPhase) {
            try {
                // mkdir creates only one level, so contents, contents/1 and contents/1/packs are
                // made in that order. Their results are not checked, so a folder that is still
                // missing shows up later as a failed copyFile.
                File dirFile = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/contents/");
                if (dirFile.exists() == false)
                    dirFile.mkdir();
                dirFile = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/contents/1/");
                if (dirFile.exists() == false)
                    dirFile.mkdir();

                String cocosDataPath = Cocos2dxHelper.getCocos2dxWritablePath() + "/contents/1/packs/";
                dirFile = new File(cocosDataPath);
                if (dirFile.exists() == false) {
                    dirFile.mkdir();
                }

                //zpack
                AssetManager assetManager = sActivity.getAssets();
                // Lists the names directly under the packs asset folder.
                String fileNames[] = assetManager.list("packs");
                for (int i = 0; i < fileNames.length; i++) {
                    String name = fileNames[i];
                    File zpackFile = new File(cocosDataPath + name);
                    // Names already present at the destination are skipped, so a repeated call
                    // copies only what is missing. After a failure the partial file has been
                    // deleted by copyFile, so the next call retries it along with any later names.
                    if (zpackFile.exists() == false) {
                        if (copyFile("packs/" + name, cocosDataPath + name) == false)
                            return false;
                    }
                }
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies one asset to an absolute path and creates only the target's immediate parent
     * directory. Returns false if that directory still does not exist, or on any error while
     * copying.
     */
    static private boolean copyFile(String from, String to) {
        AssetManager assetManager = sActivity.getAssets();
        File toFile = new File(to);
        File dirFile = toFile.getParentFile();
        dirFile.mkdir();
        if (dirFile.exists() == false) {
            return false;
        } else {
            try (InputStream in = assetManager.open(from);
                 OutputStream out = new FileOutputStream(toFile)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024 * 1024];
                // Copies through a 1 MB buffer. read returns -1 at the end of the asset, which
                // ends the loop.
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
            } catch (Exception ex) {
                // Deletes the partial target so that checkAllPhase, which skips existing files,
                // does not treat it as complete later.
                File f = new File(to);
                if (f.exists()) {
                    f.delete();
                }

                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onComplete() {
        // This and the next two methods are the Weibo share outcomes, delivered through
        // doResultIntent in onActivityResult, and each shows a short toast.
        Toast.makeText(this, "微博分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UiError uiError) {
        Toast.makeText(this, "微博分享失败:" + uiError.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(this, "微博分享取消", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every activity result is handed to XDSDK (QQ and WeChat) and to the Weibo API once it exists,
     * whatever the requestCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XDSDK.onActivityResultData(requestCode, resultCode, data);
        if (mWeiboAPI != null) {
            mWeiboAPI.doResultIntent(data, this);
        }
    }

    /**
     * Returns the value computed in initSDK, so it is false before initSDK has run.
     */
    public static boolean isSupportAstc() {
        return supportAstc;
    }

    private static int getGLESVersion() {
        ActivityManager am = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits, so 3.0 is 0x00030000 and 3.1 is 0x00030001.
        return info.reqGlEsVersion;
    }

    @Override
    protected void onPause() {
        // Shows the app label in a toast every time the activity pauses, before super.onPause
        // runs.
        Toast.makeText(sActivity, getAppName(sActivity) + "已进入后台运行", Toast.LENGTH_SHORT).show();
        super.onPause();

        // Network monitoring and TP2Sdk are paused only once initSDK has completed.
        if (isSDKinited){
            Reachability.onPause();
            TP2Sdk.onAppPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // XDSDK gets a resume call here and a stop call in onStop, but no pause call.
        if (isSDKinited){
            Reachability.onResume();
            XDSDK.onResume(this);
            TP2Sdk.onAppResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isSDKinited) {
            XDSDK.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private native void setUpBreakpad(String path);

    private native String getCrashExtraInfo();

    private native void clearCrashExtraInfo();

    private native String getUserId_2();

    private native boolean shouldCheckForUpdates();

    //获取 AppCenter App Id
    private native String getAppCenterId();

    //SDK初始化成功
    private native void nativeInitSucceed();

    /**
     * setXdSdkCallback calls each native* result method only from a Runnable passed to
     * runOnGLThread, so these methods run on the GL thread.
     */
    private native void nativeInitFailed(String error_msg);

    //登录回调
    private native void nativeLoginSucceed(String token);

    private native void nativeLoginFailed(String error_msg);

    private native void nativeLoginCanceled();

    //登出回调
    private native void nativeLogoutSucceed();

    //支付成功回调
    private native void nativePayCompleted();

    //支付失败回调
    private native void nativePayFailed(String error_msg);

    //支付取消
    private native void nativePayCanceled();

    private native void initCricket();

    /**
     * Sends one integer property plus the user id. Unlike the four-String overload, it adds the
     * key without checking whether it is empty.
     */
    public static void trackEvent(String eventName, String subEventName, int subEventValue, String userId){
        try {
            JSONObject param = new JSONObject();
            param.put(subEventName, subEventValue);
            param.put("#user_id", userId);
            TapDB.track(eventName, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the phase count, size and user id under fixed keys, with the values exactly as the
     * caller passes them.
     */
    public static void trackDownloadEvent(String eventName, int download_phases, int download_size, String user_id) {
        try {
            JSONObject param = new JSONObject();
            param.put("#download_phases", download_phases);
            param.put("#download_size", download_size);
            param.put("#user_id", user_id);

            TapDB.track(eventName, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the XDSDK callback. Each outcome that the game needs is wrapped in a Runnable and
     * queued with runOnGLThread, so the native method runs on the GL thread and not on the thread
     * that delivers the callback.
     */
    private static void setXdSdkCallback() {
        XDSDK.setCallback(new XDCallback() {
            @Override
            public void onInitSucceed() {
                // Because the arguments are String literals, Java picks the four-String
                // trackEvent. Its non-empty check then leaves only #user_id in the event.
                trackEvent("#sdk_inited", "", "", "");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeInitSucceed();
                    }
                });
            }

            @Override
            public void onInitFailed(final String error_msg) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeInitFailed(error_msg);
                    }
                });
            }

            @Override
            public void onLoginSucceed(final String access_token) {
                trackEvent("#sdk_logined", "", "", "");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeLoginSucceed(access_token);
                    }
                });
            }

            @Override
            public void onLoginFailed(final String error_msg) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeLoginFailed(error_msg);
                    }
                });
            }

            @Override
            public void onLoginCanceled() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeLoginCanceled();
                    }
                });
            }

            @Override
            public void onLogoutSucceed() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativeLogoutSucceed();
                    }
                });
            }

            @Override
            public void onPayCompleted() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativePayCompleted();
                    }
                });
            }

            @Override
            public void onPayFailed(final String error_msg) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativePayFailed(error_msg);
                    }
                });
            }

            @Override
            public void onPayCanceled() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run(){
                        sActivity.nativePayCanceled();
                    }
                });
            }

            // The remaining callbacks are empty, so these outcomes reach neither native code nor
            // analytics.
            @Override
            public void onBindTaptapSucceed(String s) {
            }

            @Override
            public void onGuestBindSucceed(String s) {
            }

            @Override
            public void onGuestBindFailed(String s) {
            }

            @Override
            public void onRealNameSucceed() {
            }

            @Override
            public void onRealNameFailed(String s) {
            }

            @Override
            public void onProtocolAgreed() {
            }

            @Override
            public void onProtocolOpenSucceed() {
            }

            @Override
            public void onProtocolOpenFailed(String s) {
            }
        });
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lets content draw under
     * them and into short-edge display cutouts. An Exception part way through is printed, and any
     * settings already applied stay in place.
     */
    public static void setFullScreenWindowLayout(Window window) {
        try {
            // The LAYOUT flags let the content extend under the bars, so the layout keeps its size
            // when the bars reappear.
            final int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //修改状态栏颜色为透明色
            window.setStatusBarColor(Color.TRANSPARENT);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Builds the payment map on the UI thread. price and hashid are passed unchanged under
     * Product_Price and EXT, and OrderId and Role_Id always carry the same literal values. The
     * result comes back through onPayCompleted, onPayFailed or onPayCanceled.
     */
    public static void pay(final String goods_id, final String name, final String server_id, final String price, final String hashid) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("OrderId", "android");
                param.put("Product_Price", price);
                param.put("EXT", hashid);
                param.put("Sid", server_id);
                param.put("Role_Id", "3");
                param.put("Product_Id", goods_id);
                param.put("Product_Name", name);

                XDSDK.pay(param);
            }
        });
    }

    //taptap登陆
    public static void taptapLogin() {
        // Like the other login and account calls below, this is posted to the UI thread, and its
        // result comes back through the XDSDK callback.
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                XDSDK.taptapLogin();
            }
        });
    }

    //登出接口
    public static void logout() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                XDSDK.logout();
            }
        });
    }

    public static void autoLogin() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                XDSDK.autoLogin();
            }
        });
    }

    //用户中心接口
    public static void openUserCenter() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                XDSDK.openUserCenter();
            }
        });
    }

    //复制剪切板
    public static void copyToClipBoard(final String copyText) {
        // Replaces the current primary clip with a plain-text clip labelled "Label".
        AppActivity.sActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", copyText);
                clipboardManager.setPrimaryClip(clipData);
            }
        });
    }

    public static void guestLogin() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                XDSDK.guestLogin();
            }
        });
    }

    public static void signIn() {

    }

    public static boolean isSignedIn() {
        return false;
    }

    public static void signOut() {

    }

    public static void unlockAchievement(String id) {

    }

    public static void openAchievementUI() {

    }

    public static void openTapTapForum() {
        TapTapSdk.openTapTapForum(sActivity, XD_APP_ID);
    }

    /**
     * Builds a dialog with one OK button and a null listener, so OK just closes it. The dialog is
     * returned without being shown.
     */
    private Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(this).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * Toast.makeText needs a thread with a Looper, so, like openUrl, these post themselves to the
     * UI thread.
     */
    public static void showMessage(final String text) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(sActivity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same as showMessage but with the short toast duration.
     */
    public static void showShortMessage(final String text) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(sActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void openUrl(final String url) {
        // Returns quietly if the activity has not been created. Otherwise the URL is parsed and
        // opened from the UI thread.
        if (sActivity == null)
            return;

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                sActivity.startActivity(intent);
            }
        });
    }

    //商店好评
    public static void openStoreReview() {
        try {
            // When the store client is installed, the intent is limited to that package and
            // started from the application context. That context is not an activity, so the intent
            // needs FLAG_ACTIVITY_NEW_TASK. Otherwise a web link is opened through the activity.
            // Any exception is printed.
            if (isAppInstalled("com.taptap")) {
                //已安装taptap
                System.out.println("xd:安装了taptap客户端");
                Uri uri = Uri.parse("taptap://taptap.com/app?app_id=148290&source=outer|update");
                Intent tapTapIntent = new Intent(Intent.ACTION_VIEW, uri);
                tapTapIntent.setPackage("com.taptap");
                tapTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sActivity.getApplicationContext().startActivity(tapTapIntent);

            } else {
                //未安装taptap
                System.out.println("xd:未安装taptap客户端");
                Uri tapUri = Uri.parse("https://l.tapdb.net/5ITmd3AZ");
                Intent tapTapIntent = new Intent(Intent.ACTION_VIEW, tapUri);
                Activity activity = sActivity;
                if (activity != null) {
                    activity.startActivity(tapTapIntent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openUrlScheme(String scheme, String value) {
        try {
            // Only value is URL-encoded as UTF-8, for example "a b&c" becomes "a+b%26c", and it is
            // appended to scheme unchanged. The result is parsed as an intent: URI. On any
            // exception the error is printed and nothing is started.
            String schemeStr = scheme + URLEncoder.encode(value, "UTF-8");
            Intent intent = Intent.parseUri(schemeStr, Intent.URI_INTENT_SCHEME);
            sActivity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setUserInfo(String uid) {
        //bugly 设置用户ID
        CrashReport.setUserId(uid);
        // Passes uid to crash reporting and to TP2Sdk, where the same uid fills two arguments.
        TP2Sdk.onUserLogin(263, 1, uid, uid);
    }

    public static String getUid() {
        return XDCore.getUserId();
    }

    /**
     * Tags later crash reports with the given area number as the user scene.
     */
    public static void setCurrentArea(int currentArea) {
        //bugly 设置用户当前区域
        CrashReport.setUserSceneTag(sActivity, currentArea);
    }

    public static String getToken() {
        return XDSDK.getAccessToken();
    }

    public static String getChannel() {
        return "taptap";
    }

    /**
     * Collects every installed package name, logs each one and then checks for membership. A null
     * package list gives false.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageManager packageManager = null;
        System.out.println("xd:获取packagemanager");
        packageManager = sActivity.getPackageManager();

        List<PackageInfo> pinfo = null;
        pinfo = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();

        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                packageNames.add(pinfo.get(i).packageName);
            }
        }

        for (int j = 0; j < packageNames.size(); j++) {
            System.out.println("xd:packages" + packageNames.get(j));
        }

        return packageNames.contains(packageName);
    }

    /// <summary>
    /// 获取应用程序名称
    /// </summary>
    public static String getAppName(Context ctx) {
        // Returns an empty string for a null context, or when the label lookup throws anything at
        // all.
        if (ctx == null) {
            return "";
        } else {
            try {
                PackageManager packageManager = ctx.getPackageManager();
                return String.valueOf(packageManager.getApplicationLabel(ctx.getApplicationInfo()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static void initSDK(String channel, boolean loginEnable, boolean crashReport) {

        // Crash reporting is started only when crashReport is true, and it runs before every other
        // step of initSDK.
        if (crashReport) {
            //翼启BugLY
            CrashReport.initCrashReport(sActivity.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }

        //获取能力
        int glVersion = getGLESVersion();
        // The comparison is strict. A device reporting exactly 3.0 leaves supportAstc false, while
        // 3.1 (0x00030001) or higher sets it.
        if (glVersion > 0x00030000) {
            supportAstc = true;
        }

        Reachability.init(sActivity);
        // The callback is registered before XDSDK.initSDK so the init result has a handler to
        // reach. The version comes from HeaderUtil, which onCreate initialized.
        setXdSdkCallback();
        String version = HeaderUtil.getAppVersionName();
        XDSDK.initSDK(sActivity, XD_APP_ID, 0, channel, version, loginEnable, true);

        //其他SDK初期化
        mWeiboAPI = WBAPIFactory.createWBAPI(sActivity);
        // The Weibo, QQ and WeChat share APIs are created here. Until then the QQ and Weibo share
        // methods return early.
        AuthInfo mAuthInfo = new AuthInfo(sActivity, "YOUR_WEIBO_APP_KEY", "http://weico.com/weico_android", "");
        mWeiboAPI.registerApp(sActivity, mAuthInfo);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", sActivity.getApplicationContext());
        mWXApi = WXAPIFactory.createWXAPI(sActivity, "YOUR_WECHAT_APP_ID", false);

        //TencentTp2
        mTssInfoReceiver = new MtpTssInfoReceiver();
        // The receiver is registered before initEx.
        TP2Sdk.registTssInfoReceiver(mTssInfoReceiver);
        TP2Sdk.initEx(0, "YOUR_TP2_APP_KEY");
        // Set last, so lifecycle forwarding starts only after every step above has returned.
        isSDKinited = true;
    }

    public static String bitmapSaveToLocaPath(Bitmap bm, String name) {
        // Writes a quality-100 JPEG to the external storage root under the given name, deleting
        // any existing file first. If an IOException occurs it is printed, and the path is
        // returned whether or not the write succeeded.
        String filePath = Environment.getExternalStorageDirectory() + "/" + name;
        File file = new File(filePath);
        // If an existing file with the same path already exists
        if (file.exists()) {
            // Delete the existing file before storing new image
            file.delete();
            // Create a new file after delete
            file = new File(filePath);
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public static Bitmap getBitmapFormPath(String path) {
        // The JPEG compression into output only feeds the size log. The bitmap returned is the
        // decoded original, not the re-encoded data.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        try {
            // JPEG size in KB, only logged
            float size = output.toByteArray().length / 1024;
            System.out.println("xd:内存检查：" + size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The permission request is not awaited, so the save runs straight away.
     */
    public static void saveImageToPhoto(String path) {
        checkAndRequestStoragePermissions();
        saveToLocaPhotoPath(getBitmapFormPath(path));
    }

    public static void saveToLocaPhotoPath(Bitmap bitmap) {
        // The file name carries the current millisecond count, so saves made in different
        // milliseconds do not overwrite each other.
        String name = "edenScreen_" + System.currentTimeMillis() + ".jpg";
        String absolutePath = bitmapSaveToLocaPath(bitmap, name);
        try {
            // insertImage adds the image to the media store, and the broadcast then asks the media
            // scanner to index the file at its external path. An IOException from the insert is
            // printed, and the broadcast still goes out.
            MediaStore.Images.Media.insertImage(sActivity.getContentResolver(), absolutePath, name, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + absolutePath)));
    }

    /**
     * Builds the id from the lengths of eight Build fields, not their contents. Each length modulo
     * 10 becomes one digit after the fixed prefix. For example, a MODEL of "Pixel 5" (7
     * characters) adds 7, and a 12-character field adds 2. Any exception returns the fixed
     * fallback string.
     */
    public static String getDeviceUUID() {
        try {
            int boardNumber = Build.BOARD.length() % 10;
            int brandNumber = Build.BRAND.length() % 10;
            int deviceNumber = Build.DEVICE.length() % 10;
            int hardwareNumber = Build.HARDWARE.length() % 10;
            int idNumber = Build.ID.length() % 10;
            int modelNumber = Build.MODEL.length() % 10;
            int productNumber = Build.PRODUCT.length() % 10;
            int serialNumber = Build.SERIAL.length() % 10;
            String androidIDConcat = "3883756";
            androidIDConcat = androidIDConcat.concat(Integer.toString(boardNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(brandNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(deviceNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(hardwareNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(idNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(modelNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(productNumber));
            androidIDConcat = androidIDConcat.concat(Integer.toString(serialNumber));
            // The high 64 bits are the String hashCode of the digit string, sign-extended from
            // int, and the low bits are the hash of Build.SERIAL. The result is the same on every
            // run, and devices with equal field lengths and equal serials get the same id.
            UUID uuid = new UUID(androidIDConcat.hashCode(), Build.SERIAL.hashCode());
            return uuid.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "XDdefaultDeviceUUID";
        }
    }

    /**
     * Encodes as PNG, which ignores the quality value. The bitmap is recycled only after compress
     * has written its bytes, so the returned array is complete.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * With a null type the id is just the millisecond count.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Vibrates for 300 milliseconds.
     */
    public static void requestShortVibrate() {
        Vibrator vibrator = (Vibrator) sActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    /**
     * Scales a length from a 1138-wide layout to the screen width. For example, i = 100 on a
     * 2276-pixel-wide screen gives 100 * 2276 / 1138 = 200. i * width is computed as an int before
     * the division by a double.
     */
    private int fromGLSize(int i) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        return (int) (i * width / 1138D);
    }

    /**
     * Returns the height of each bar when a 1136:640 picture fills the screen width. For
     * 1920x1200, 1920 * 640 / 1136 = 1081 in integer arithmetic, and (1200 - 1081) / 2 = 59. On a
     * screen wider than that ratio, such as 1920x1000, the result is negative: -81 / 2 = -40.
     */
    private int getLetterBoxHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return (height - width * 640 / 1136) / 2;
    }

    /**
     * The key and value are added only when both are non-empty. The user id is always added.
     */
    public static void trackEvent(String eventName, String eventParamKey, String eventParamValue, String userId) {
        try {
            JSONObject event = new JSONObject();
            if (!"".equals(eventParamKey) && !"".equals(eventParamValue)) {
                event.put(eventParamKey, eventParamValue);
            }
            event.put("#user_id", userId);
            TapDB.track(eventName, event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //动态权限
    public static void checkAndRequestStoragePermissions() {
        // Only checks and asks. requestPermissions returns immediately, and the answer arrives
        // later through onRequestPermissionsResult. When both permissions are missing, two
        // separate requests go out, with codes XD_SHARE_WRITE and XD_SHARE_READ.
        int writePermission = ContextCompat.checkSelfPermission(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(sActivity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            System.out.println("xd:用户拒绝了WRITE_EXTERNAL_STORAGE");
            ActivityCompat.requestPermissions(sActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, XD_SHARE_WRITE);
        } else {
            System.out.println("xd:用户允许了WRITE_EXTERNAL_STORAGE");
        }

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            System.out.println("xd:用户拒绝了READ_EXTERNAL_STORAGE");
            ActivityCompat.requestPermissions(sActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, XD_SHARE_READ);
        } else {
            System.out.println("xd:用户允许了WRITE_EXTERNAL_STORAGE");
        }
    }

    public static String getExternalStorageDirectoryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @TargetApi(18)
    public static long getAvailableLocalStorageSize() {
        // Measures free space on the filesystem holding the app's internal files directory. For
        // example, 250000 free blocks of 4096 bytes gives 1,024,000,000 bytes.
        StatFs stat = new StatFs(sActivity.getFilesDir().getAbsolutePath());
        long blockSize = 0;
        long availableBlocks = 0;

        // The long getters exist from API 18. On older versions the int getters' results are
        // widened into the long fields, so the product is still computed as a long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return blockSize * availableBlocks;
    }

    /**
     * Reads the file in 8 KB chunks into an MD5 digest and returns 32 lowercase hex characters. An
     * IOException, such as for a missing file, returns an empty string.
     */
    public static String getFileMD5(String filePath) {
        File file = new File(filePath);
        try {
            int BUFFER_SIZE = 8192;
            int length = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fileInputStream = new FileInputStream(file);
            while ((length = fileInputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            byte[] md5Bytes = digest.digest();
            StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
            for (byte b : md5Bytes) {
                int value = b & 0xff;
                // Integer.toHexString drops leading zeros, so a "0" is added for byte values under
                // 16. For example, 0x0a gives "0a" and 0xff gives "ff".
                if (value < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(value));
            }
            fileInputStream.close();
            return hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
