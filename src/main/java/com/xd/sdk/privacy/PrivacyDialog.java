/*
 * Shows a privacy agreement dialog that cannot be cancelled, filled from a PrivacyData, with
 * clickable spans in the link tip that open each agreement URL in XDWebView. Agreeing reports
 * success to the Callback, closes the dialog and then, unless the four-argument constructor turned
 * it off, posts the user's token to the agreement endpoint; a successful post notifies the
 * platform listener. Disagreeing hides the dialog behind an alert that either shows it again or
 * ends the process. onCreate binds every view field from the dialog_privacy layout, so it must run
 * before resetStyle or any click handler.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyDialog extends XDDialog {

    ViewGroup container;
    Button bt_disagree;
    Button bt_agree;
    TextView tv_title;
    TextView tv_content;
    TextView tv_linkTip;

    /**
     * Endpoint that records the agreement; only submitResult posts to it.
     */
    private String SUBMIT_URL = "https://api.vendor.example/v3/sdk/agreePrivacyAgreement";

    PrivacyData data;
    Callback callback;

    /**
     * Set to true by the three-argument constructor; false skips the server upload after agreeing.
     */
    boolean needUploadResult;

    public PrivacyDialog(Context context, PrivacyData data, Callback callback) {
        super(context);
        this.data = data;
        this.callback = callback;
        this.needUploadResult = true;
        // These two calls stop the back key and outside taps from closing the dialog, so only the
        // two buttons leave it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public PrivacyDialog(Context context, PrivacyData data, Callback callback, boolean needUploadResult) {
        this(context, data, callback);
        this.needUploadResult = needUploadResult;
    }

    /**
     * Positions are computed, not searched for. The first name starts where the first 《 is, and
     * each later name is taken to start one character after the previous one ends. Example: the
     * tip "Read 《A》 《B》" with names "《A》" and "《B》" gives spans [5,8) and [9,12). linkNames and
     * links are matched by index.
     */
    private SpannableStringBuilder generateLinkString() {
        String dealingStr = data.getLinkTip().substring(0, data.getLinkTip().indexOf("《"));

        SpannableStringBuilder ssb = new SpannableStringBuilder(data.getLinkTip());// 提醒语句

        final int N = data.linkNames.size();
        int lenth = dealingStr.length();
        for (int i = 0; i < N; i++) {
            //防止出现连续的链接
            int append = 0;
            if (i > 0) {
                append = 1;
            }
            int nameLen = data.linkNames.get(i).length();
            // Copied into a local that never changes, so the anonymous span can read the index
            // when it is clicked.
            int finalI = i;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String link = data.links.get(finalI);
                    // Starts the web view from XDPlatform's activity rather than from the dialog's
                    // context, and passes the showPrivacyData extra along.
                    Intent intent = new Intent(XDPlatform.getActivity(), XDWebView.class);
                    intent.putExtra("url", link);
                    intent.putExtra("showPrivacyData", true);
                    XDPlatform.getActivity().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //不要下划线
                    ds.setUnderlineText(false);
                    //设置颜色
                    ds.setColor(Color.parseColor(getLinkColor()));
                }
            };
            // With INCLUSIVE_EXCLUSIVE, text inserted at the start of a span joins the link and
            // text inserted at its end does not.
            ssb.setSpan(clickableSpan, lenth + append, lenth + append + nameLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lenth = lenth + append + nameLen;
        }
        // Appended after every span is set, so this space lies outside all links.
        ssb.append(" ");
        return ssb;
    }

    /**
     * Link color follows the same special-game check that switches the dialog to the alternate
     * style in onCreate.
     */
    private String getLinkColor() {
        if (SpecialGameUtil.isTapTapGame()) {
            return "#00b9c8";
        } else {
            return "#ff6600";
        }
    }

    /**
     * Replaces the layout's default backgrounds and text colors with a white-background theme; it
     * needs every view field to be bound already.
     */
    private void resetStyle() {
        container.setBackgroundResource(Res.drawable(getContext(), "start_bg_white_round"));
        tv_title.setTextColor(Color.BLACK);
        tv_content.setTextColor(Color.parseColor("#999999"));
        tv_content.setBackgroundResource(Res.drawable(getContext(), "fa_round_bg"));
        tv_linkTip.setTextColor(Color.parseColor("#999999"));
        bt_disagree.setBackgroundResource(Res.drawable(getContext(), "xd_button_taptap_white"));
        bt_disagree.setTextColor(Color.BLACK);
        bt_agree.setBackgroundResource(Res.drawable(getContext(), "blue_round_button_bg"));
    }

    /**
     * Sends the upload and does not wait for its result. XDUser.getUser() is read at call time and
     * must return a user. On success the platform listener gets code 100 with an empty message.
     */
    private void submitResult() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("access_token", XDUser.getUser().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.post(SUBMIT_URL, postData, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                XDPlatform.getLis().onResult(100, "");
            }

            @Override
            public void onFail(int statusCode, String errorMsg) {
                // Upload failure is ignored.
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hides the base dialog's header and, in portrait, its logo before the privacy layout
        // replaces the content.
        findViewById("header").setVisibility(View.GONE);
        Configuration mConfiguration = getContext().getResources().getConfiguration();
        int ori = mConfiguration.orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
        }
        setContentView(Res.layout(getContext(), "dialog_privacy"));

        container = (ViewGroup) findViewById("privacy_container");
        bt_disagree = (Button) findViewById("privacy_disagree");
        bt_agree = (Button) findViewById("privacy_agree");
        tv_title = (TextView) findViewById("privacy_title");
        tv_content = (TextView) findViewById("privacy_content");
        tv_linkTip = (TextView) findViewById("privacy_link_tip");
        if (SpecialGameUtil.isTapTapGame()) {
            resetStyle();
        }

        tv_title.setText(data.getTitle());
        tv_content.setText(data.getContent());
        tv_linkTip.setText(generateLinkString());
        // A transparent highlight removes the colored background shown when a link is pressed;
        // LinkMovementMethod is what delivers clicks to the ClickableSpans.
        tv_linkTip.setHighlightColor(Color.TRANSPARENT);
        tv_linkTip.setMovementMethod(LinkMovementMethod.getInstance());

        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() rather than dismiss() keeps the dialog, so the alert's first button can
                // bring it back with show().
                hide();
                XDViewCore.alert(data.getDisagreeTip(), "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ends the whole process when the user refuses.
                        System.exit(0);
                    }
                }, "查看协议", "不同意并退出");
            }
        });
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss and before the upload, and does not depend on
                // whether the upload succeeds.
                if (callback != null) {
                    callback.onSuccess("success");
                }
                //隐私协议确认结果保存到服务器
                dismiss();
                if (needUploadResult) {
                    submitResult();
                }
            }
        });
    }


}
