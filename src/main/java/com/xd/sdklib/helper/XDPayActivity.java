/*
 * Presents the payment dialog for an order passed in the launching intent and reports outcomes to
 * the game through XDPlatform. A click hands the order to an IPayChannel via submit. The static
 * startAlipay flow creates a server order and then takes one of three routes: it runs the Alipay
 * SDK on a worker thread with results going to mHandler, falls back to an auto-login web payment,
 * or requests a Ping++ charge whose JSON pingxxHandler turns into a payment. Ping++ results return
 * through onActivityResult. The static STEP counter ties the asynchronous callbacks to the
 * lifecycle: clicks set START_PAY, onStop sets PAYING_SWITCH_TO_BACKGROUND, onDestroy resets it,
 * and neither touches PAYING_ALIPAY_NOT_INSTALL.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.tds.common.widgets.image.ImageTarget;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.utils.DensityUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for pay.
 */
@SuppressLint("NewApi")
public class XDPayActivity extends BaseActivity {
    /**
     * Request code declared here; onActivityResultData matches against Pingpp.REQUEST_CODE_PAYMENT
     * instead.
     */
    public static final int REQUEST_CODE_PAYMENT = 20001;
    /**
     * Channel whose ordinal getCharge uses to tag its handler message, which pingxxHandler
     * compares with the WX ordinal; static, so the choice persists across activity instances.
     */
    public static ChannelEnum payMethod = ChannelEnum.WX;
    /**
     * Endpoint posted to by both getPingxxCharge and getCharge to obtain a Ping++ charge object.
     */
    public static String URL = "https://api.paysdk.example/v1/sdk/pingpp_charge";
    TextView userName;
    TextView amount;
    TextView productName;
    ImageView close;
    ImageView logo;
    View payAlipay;
    View payWechat;
    /**
     * RQF_* values are mHandler message codes; RQF_LOGIN and PAYING_SWITCH_TO_BACKGROUND share the
     * value 2 but live in different namespaces, one a message what and the other a STEP state.
     */
    private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;
    private static final int PAYING_SWITCH_TO_BACKGROUND = 2;
    private static final int PAYING_ALIPAY_NOT_INSTALL = 3;
    private boolean is3rdPaying = false;
    /**
     * Order parsed from the launching intent in onCreate; static, so the click listeners read the
     * most recently parsed order.
     */
    static JSONObject orderInfo;
    private static final int READY_PAY = 0;
    private static final int START_PAY = 1;
    /**
     * Payment progress shared by the lifecycle callbacks and the sign-order callback in
     * gotoAlipay; holds READY_PAY, START_PAY, PAYING_SWITCH_TO_BACKGROUND or
     * PAYING_ALIPAY_NOT_INSTALL, and is atomic so every callback sees a single value.
     */
    private static AtomicInteger STEP = new AtomicInteger(READY_PAY);
	private ViewGroup layout_start;


    private Context mContext;

    /**
     * Bound to the main looper, so payment SDK calls run on the UI thread whichever thread posted
     * the charge JSON. When what equals the WX ordinal and XDPlatform.pingpp_wx_status is false,
     * it reports code 18 and pays through payWithWX; otherwise it passes the charge to
     * Pingpp.createPayment on the current foreground activity.
     */
    private static final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String jsonResult = (String) msg.obj;
            if (msg.what == ChannelEnum.WX.ordinal() && !XDPlatform.pingpp_wx_status) {
                XDPlatform.getLis().onResult(18, "内部请求错误");
                XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(), jsonResult);
            }
            else {
                Pingpp.createPayment(ActivityManager.getInstance().currentActivity(), jsonResult);
            }
        }
    };

    /**
     * Returns true when some installed app resolves the alipays scheme; resolveActivity returns
     * null when nothing matches, and that case is taken to mean Alipay is absent.
     */
    public static boolean checkAliPayInstalled(Context context) {

        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; the metrics come from
     * the window's default display.
     */
    protected static DisplayMetrics getDisplayMetrics(Context context) {

        Activity activity = (Activity) context;

        DisplayMetrics dm = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm;

    }

    /**
     * Static variant used by startAlipay: it posts the order JSON to URL and forwards the charge
     * JSON to pingxxHandler, while both failure overloads report code 18, hide the progress bar
     * and finish the pay activity.
     */
    public static void getPingxxCharge(JSONObject orderJson) {

        XDServerService.getPingxxCharge(URL, orderJson, new JsonHttpResponseHandler() {

            @Override
            public void onFail(int statusCode, String content) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFail(int statusCode, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onSuccess(JSONObject response) {

                Message msg = new Message();
                // pingxxHandler picks its branch by comparing this tag with
                // ChannelEnum.WX.ordinal(); getCharge tags with payMethod.ordinal() instead.
                msg.what = RQF_LOGIN;
                msg.obj = response.toString();
                pingxxHandler.sendMessage(msg); 
            }
        });
    }

    /**
     * Asks the server to sign the order, then runs the Alipay SDK with the signed orderStr. The
     * callback returns early when STEP is PAYING_SWITCH_TO_BACKGROUND, meaning the pay activity
     * has been stopped but not yet destroyed, so Alipay is not launched once the user has left the
     * dialog.
     */
    public static void gotoAlipay(final JSONObject orderInfo) {
        final XDNotification.SignOrder sign = new XDNotification.SignOrder() {

            @Override
            public void loaded(JSONObject orderInfo) {
                if (STEP.get() == XDPayActivity.PAYING_SWITCH_TO_BACKGROUND) {
                    return;
                }
                try {
                    // An env of "sandbox" selects the Alipay sandbox; a missing env or any other
                    // value selects the online environment.
                    String evn = orderInfo.optString("env", null);
                    EnvUtils.setEnv((evn != null && evn.equals("sandbox")) ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
                    // A missing orderStr throws JSONException, which is reported as code 18 "sign
                    // order failed" and finishes the activity.
                    final String orderInfoStr = orderInfo.getString("orderStr");

                    // payV2 blocks until the Alipay UI returns, so it runs on its own thread and
                    // only posts the resultStatus to mHandler.
                    Thread thread = new Thread() {

                        public void run() {
                            try {
                                Map<String, String> result = new PayTask(ActivityManager.getInstance().currentActivity()).payV2(orderInfoStr, true);
                                String resultStatus = result.get("resultStatus");
                                String jsonResultStr = result.get("result");
                                // If the result is not JSON or has no sign field, the catch path
                                // reports "4000" even though payV2 returned, so mHandler treats it
                                // as a cancel.
                                JSONObject jresult = new JSONObject(jsonResultStr);
                                String sign = jresult.getString("sign");
                                sign = URLEncoder.encode(sign, "utf-8");
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = resultStatus;
                                mHandler.sendMessage(msg);
                            }
                            catch (Exception e) {
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = "4000";
                                mHandler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        }
                    };

                    thread.start();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    XDPlatform.getLis().onResult(18, "sign order failed");
                    XDPlatform.dismissProgressBar();
                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                }

            }
        };

        XDServerService.signOrderInfo(sign, orderInfo);
    }
     /**
      * Handler() binds to the looper of the thread that initialises the class. A Result is built
      * from msg.obj and its getResult() is compared with "9000": only that code counts as paid,
      * and every other code, including the worker's "4000", becomes "cancel".
      */
     @SuppressLint("HandlerLeak")
     private static final Handler mHandler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {

            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_LOGIN:

                    String jsonRlt = result.getResult();
                    Toast.makeText(XDPlatform._context, jsonRlt, Toast.LENGTH_SHORT).show();

                    break;
                case RQF_PAY:

                    String payrlt = result.getResult();

                    if (payrlt.equals("9000")) {
                        // paid successfully
                        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                        XDPlatform.getInstance().triggerPurchase("9000");
                    }
                    else {

                        // cancelled, still being confirmed or failed
                        XDPlatform.getInstance().triggerPurchase("cancel");
                    }
                    // Both outcomes hide the progress bar and finish the pay activity.
                    XDPlatform.dismissProgressBar();
                    ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Flattens the JSON params into a string map and starts the order flow.
     */
    public static void payForAlipay(JSONObject param) {
        Map<String, String> map = XDPlatform.jsonToMap(param);
        startAlipay(map);
    }

    /**
     * Collects the signing parameters, creates a server order for amount, then routes on
     * paymentType. amount must be a numeric string, or Integer.valueOf throws
     * NumberFormatException before any request is made.
     */
    public static void startAlipay(Map<String, String> params) {
        int amount = Integer.valueOf(params.get("amount"));
        final String appid = params.get("appid");
        final String appkey = params.get("appkey");
        final String Product_Name = params.get("product_name");
        String orderid = params.get("orderid");
        String ext = params.get("ext");
        String sid = params.get("sid");
        String product_id = params.get("product_id");
        String role_id = params.get("role_id");
        String subPayment = params.get("subPayment");
        final String paymentType = params.get("paymentType");
        // appid and orderid are always put in the map; each optional field is added only when it
        // is non-null and non-empty.
        Map<String, String> signParams = new HashMap<String, String>();
        signParams.put("appid", appid);
        signParams.put("orderid", orderid);
        if (ext != null && !ext.equals("")) {
            // An ext longer than 512 characters aborts with code 18 and finishes the activity; for
            // example, a 513-character ext never reaches the server.
            if (ext.length() > 512) {
                XDPlatform.getLis().onResult(18, "参数错误");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                return;
            }
            signParams.put("ext", ext);
        }
        if (sid != null && !sid.equals("")) {
            signParams.put("sid", sid);
        }
        if (product_id != null && !product_id.equals("")) {
            signParams.put("product_id", product_id);
        }
        if (role_id != null && !role_id.equals("")) {
            signParams.put("role_id", role_id);
        }
        if (paymentType != null && !paymentType.equals("")) {
            signParams.put("paymentType", paymentType);
        }
        if (subPayment != null && !subPayment.equals("")) {
            signParams.put("subPayment", subPayment);
        }

        // Emulator payments replace any caller-supplied subPayment with "emulator".
        if (XDCore.isEmulatorPay()) {
            signParams.put("subPayment", "emulator");
        }

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(final JSONObject orderInfo) {
 
                // appid, appkey and the product name are copied into the returned order for the
                // later signing and charge steps; a JSONException here is only logged.
                try {
                    orderInfo.put("appid", appid);
                    orderInfo.put("appkey", appkey);
                    if (Product_Name != null && Product_Name.length() != 0) {
                        orderInfo.put("Product_Name", Product_Name);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Emulator payments skip the native SDKs and pay through the auto-login web URL
                // for the new order id.
                if (XDCore.isEmulatorPay()) {
                    try {
                        XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // paymentType must be non-null here because equals is called on it; values other
                // than "alipay" and "pingpp" trigger nothing further.
                if (paymentType.equals("alipay")) {

                    // Uses the global XDPlatform._context rather than an activity for the package
                    // lookup.
                    if (checkAliPayInstalled(XDPlatform._context)) {
                        gotoAlipay(orderInfo);
                    }
                    else {
                        try {

                            // Without the Alipay app, the dialog is finished and payment continues
                            // through the web URL. STEP is set after finishActivity, and the later
                            // onStop and onDestroy both leave PAYING_ALIPAY_NOT_INSTALL untouched,
                            // so onDestroy does not dismiss the progress bar.
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
                            // alipay not installed
                            STEP.set(XDPayActivity.PAYING_ALIPAY_NOT_INSTALL);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (paymentType.equals("pingpp")) {
                    // get pingxx charge information

                    JSONObject orderJson = new JSONObject();

                    try {
                        // Builds the charge request: is_tmp is "1" for guest users and "0"
                        // otherwise, and game is added only when pingpp_wx_status is set.
                        orderJson.put("client_id", appid);
                        orderJson.put("order_id", orderInfo.get("id"));
                        if (Product_Name != null && Product_Name.length() != 0) {
                            orderJson.put("subject", Product_Name);
                        }
                        orderJson.put("body", "paysdk");
                        orderJson.put("access_token", XDUser.getUser().getToken());
                        String guestMode = XDUser.getUser().isGuester() ? "1" : "0";
                        orderJson.put("is_tmp", guestMode);
                        if (XDPlatform.pingpp_wx_status) {
                            orderJson.put("game", XDPlatform.getAppid());
                        }
                        
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getPingxxCharge(orderJson);

                }
            }

        }, amount, signParams);
    }

    /**
     * Below KITKAT nothing changes; from KITKAT on, the window's layout params hide the navigation
     * bar in sticky immersive mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        Window _window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams lp = _window.getAttributes();
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            _window.setAttributes(lp);
        }
    }

    /**
     * Finishes this activity type through ActivityManager; any exception is logged and swallowed.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instance counterpart of getPingxxCharge with the same endpoint and failure handling, but it
     * tags the success message with payMethod.ordinal(), so pingxxHandler takes its WX branch when
     * payMethod is WX.
     */
    public void getCharge(JSONObject orderJson) {

        XDServerService.getPingxxCharge(URL, orderJson, new JsonHttpResponseHandler() {

            @Override
            public void onFail(int statusCode, String content) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onFail(int statusCode, JSONObject errorResponse) {
                XDPlatform.getLis().onResult(18, "网络请求失败");
                XDPlatform.dismissProgressBar();
                ActivityManager.getInstance().finishActivity(XDPayActivity.class);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Message msg = new Message();
                msg.what = payMethod.ordinal();
                msg.obj = response.toString();
                pingxxHandler.sendMessage(msg);
            }
        });
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Payment results are handled before the base class sees them.
        onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles only Pingpp.REQUEST_CODE_PAYMENT. On RESULT_OK, pay_result maps as follows:
     * "success" goes to triggerPurchase("success"), "cancel" to triggerPurchase("cancel"),
     * "invalid" to code 18 asking the user to install WeChat, and anything else to code 18 payment
     * failed. Any other resultCode counts as cancel, and the dialog is closed afterwards. On
     * RESULT_OK, data must carry extras with pay_result, or the lookups throw.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // 支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            XDPlatform.dismissProgressBar();
            // Clears the flag that the WeChat button set.
            XDPlatform.isIn3rdActivity = Boolean.FALSE;
            StringBuilder sb = new StringBuilder();
            sb.append("requestCode : ").append(requestCode);
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                sb.append("pay result:").append(result);
                sb.append("; errorMsg :").append(errorMsg);
                sb.append("; extraMsg: ").append(extraMsg);

                String rlt = result.equals("success") ? "支付成功" : result.equals("cancel") ? "支付取消" : result.equals("invalid") ? "请先安装微信" : "支付失败";

                if (result.equals("success")) {
                    XDPlatform.getInstance().triggerPurchase(result);
                }
                else if (rlt.equals("支付取消")) {
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
                else {
                    XDPlatform.getLis().onResult(18, rlt);
                }
            }
            else {
                XDPlatform.getInstance().triggerPurchase("cancel");
            }
            close();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press finishes the activity through the base class and reports the purchase as
        // cancelled.
        super.onBackPressed();
        
        XDPlatform.getInstance().triggerPurchase("cancel");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Publishes pingxxHandler to XDPlatform, picks the TapTap or standard layout, sizes and
        // scales the window, fills in the user and order details, and wires the buttons.
        super.onCreate(savedInstanceState);
        mContext = this;
        XDPlatform.pingxxHandler = pingxxHandler;
        ActivityManager.getInstance().addActivity(this);

        if (SpecialGameUtil.isTapTapGame()) {
            setContentView(Res.layout("dialog_pay"));
        } else {
            setContentView(Res.layout("pay"));
        }

        float scale = XDViewCore.getTransformScale();
        layout_start = findViewById(Res.id("payLayout"));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window size is the XD window size in dp times the transform scale, converted by
        // DensityUtil; for example, a 360 dp height at scale 0.8 gives 288 dp before conversion.
        params.height = DensityUtil.dp2px(this,XDViewCore.getXDWindowSize().heightPixels * scale);
        params.width = DensityUtil.dp2px(this,XDViewCore.getXDWindowSize().widthPixels * scale);

        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);
        // FLAG_SECURE keeps the pay dialog out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);// 防录屏

        // When the unscaled dialog is larger than the screen along the orientation's short axis,
        // the pivot is moved toward the start by the overflow before scaling. For example, in
        // landscape a dialog height of 800 px on a 720 px screen gives dialogSpace 80 and pivotY
        // 360 - 80 = 280.
        if (XDViewCore.isLandscape) {
            if (DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels) > XDViewCore.getScreenSize().heightPixels) {
                float dialogSpace = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels) - XDViewCore.getScreenSize().heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this,XDViewCore.getXDWindowSize().widthPixels)/2);
                layout_start.setPivotY(XDViewCore.getScreenSize().heightPixels/2 - dialogSpace);
            }
        } else {
            if (DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels) > XDViewCore.getScreenSize().widthPixels) {
                float dialogSpace = DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().widthPixels) - XDViewCore.getScreenSize().widthPixels;
                layout_start.setPivotX(XDViewCore.getScreenSize().widthPixels/2 - dialogSpace);
                layout_start.setPivotY(DensityUtil.dp2px(this, XDViewCore.getXDWindowSize().heightPixels)/2);
            }
        }
        // Scaling applies in both orientations, whether or not the pivot was moved.
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);

        if (SpecialGameUtil.isTapTapGame()) {
            close = findViewById(Res.id("close"));
            userName = findViewById(Res.id("tv_name"));
            amount = findViewById(Res.id("tv_money_value"));
            productName = findViewById(Res.id("tv_store_value"));
            logo = findViewById(Res.id("iv_header"));
            payAlipay = findViewById(Res.id("iv_alipay"));
            payWechat = findViewById(Res.id("iv_wxpay"));
        } else {
            close = findViewById(Res.id("pay_close"));
            userName = findViewById(Res.id("pay_username"));
            amount = findViewById(Res.id("pay_amount"));
            productName = findViewById(Res.id("pay_productName"));
            logo = findViewById(Res.id("pay_protrait"));
            payAlipay = findViewById(Res.id("pay_alipay_commit"));
            payWechat = findViewById(Res.id("pay_wechat_commit"));
        }

        // Shows the default portrait at once; for non-guests it is replaced by the downloaded
        // avatar if that request succeeds.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), Res.drawable("xd_default_portrait"));
        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bm, DensityUtil.dp2px(mContext, 8)));

        String xdId = XDUser.getUser().getXdId();
        // The avatar uid falls back to the user ID when no XD id is set.
        if (xdId == null || xdId.length() == 0) {
            xdId = XDUser.getUser().getID();
        }

        if (!XDUser.getUser().isGuester()) {
            XDHTTPService.getImage("https://bbs.paysdk.example/ucenter/avatar.php?uid=" + xdId, new ImageTarget() {
                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (logo != null && bitmap != null) {
                        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(mContext, 2)));
                    }
                }
            });
        }
        XDLoginService.fetchAutoLoginUrl();
        try {
            userName.setText(XDUser.getUser().isGuester() ? "游客账号" : XDUser.getUserName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // amount is stored in hundredths and shown divided by 100; for example, "600" displays
            // as "6.0元".
            orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));
            amount.setText(Integer.valueOf(orderInfo.getString("amount")).intValue() / 100f + "元");
            String product = orderInfo.getString("product_name");
            if (product != null && product.length() != 0) {
                productName.setText(product);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // One listener serves both layouts by accepting either close id; closing reports a
        // cancelled purchase.
        OnClickListener closeListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == Res.id("close") || id == Res.id("pay_close")) {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
            }
        };
        close.setOnClickListener(closeListener);
        OnClickListener payListener;
        if (SpecialGameUtil.isTapTapGame()){
            // 如果没有pingAppId或未安装微信，则只显示支付宝
            if (XDCore.getPingppAppId().isEmpty() || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
                LinearLayout.LayoutParams alipayParams = (LinearLayout.LayoutParams) payAlipay.getLayoutParams();
                alipayParams.width = DimenUtil.dip2px(this, 210);
                alipayParams.height = DimenUtil.dip2px(this, 32);
                payAlipay.setLayoutParams(alipayParams);
                ((ImageView) payAlipay).setImageResource(Res.drawable(this, "ali_pay_large"));
                payWechat.setVisibility(View.GONE);
                payAlipay.setVisibility(View.VISIBLE);
            } else {
                payAlipay.setVisibility(View.VISIBLE);
                payWechat.setVisibility(View.VISIBLE);
            }

            // Each click shows a blocking progress bar, hides the dialog and submits the order to
            // the chosen channel; STEP becomes START_PAY even when the id matches neither button.
            payListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int id = v.getId();
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    layout_start.setVisibility(View.INVISIBLE);
                    if (id == Res.id("iv_alipay")) {
                        // pay with alipay;
                        submit(new Alipay(), orderInfo);
                    } else if (id == Res.id("iv_wxpay")) {
                        submit(new WeChat(), orderInfo);
                        // Marks that a third-party activity is open; onActivityResultData clears
                        // the flag.
                        XDPlatform.isIn3rdActivity = Boolean.TRUE;
                    }
                    STEP.set(START_PAY);
                }
            };
        } else {
            // 如果没有pingAppId或未安装微信，则只显示支付宝
            if (XDCore.getPingppAppId().isEmpty() || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
                payWechat.setVisibility(View.GONE);
                View recommand = findViewById(Res.id("pay_recommand"));
                recommand.setVisibility(View.GONE);
            }

            payListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int id = v.getId();

                    // 显示正在加载
                    XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待支付平台完成支付", false, false);
                    layout_start.setVisibility(View.INVISIBLE);
                    if (id == Res.id("pay_alipay_commit")) {
                        // pay with alipay;
                        submit(new Alipay(), orderInfo);

                    } else if (id == Res.id("pay_wechat_commit")) {
                        submit(new WeChat(), orderInfo);
                        XDPlatform.isIn3rdActivity = Boolean.TRUE;
                    }
                    STEP.set(START_PAY);
                }
            };
        }


        payAlipay.setOnClickListener(payListener);
        payWechat.setOnClickListener(payListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (STEP.get() == START_PAY || STEP.get() == PAYING_SWITCH_TO_BACKGROUND) {
            if (STEP.get() != PAYING_ALIPAY_NOT_INSTALL) {
                STEP.set(READY_PAY);
                XDPlatform.dismissProgressBar();
            }
        }
        ActivityManager.getInstance().finishActivity(XDPayActivity.class);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (STEP.get() != PAYING_ALIPAY_NOT_INSTALL) {
            STEP.set(PAYING_SWITCH_TO_BACKGROUND);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * Disables both buttons against repeat taps, re-enables them after 3000 ms through mRunnable,
     * then lets the channel start the payment; it is called from click listeners, so the Handler
     * uses the main looper.
     */
    void submit(IPayChannel channel, JSONObject orderInfo) {
        payAlipay.setEnabled(false);
        payWechat.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(mRunnable, 3000);
        channel.pay(orderInfo);
    }

    /**
     * Re-enables the pay buttons once the delay that submit posted has elapsed.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            payAlipay.setEnabled(true);
            payWechat.setEnabled(true);
        }
    };
}
