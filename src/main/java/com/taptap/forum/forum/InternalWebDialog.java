/*
 * Full-screen dialog that shows one URL in a web view under a title bar with close and menu
 * buttons. onCreate inflates its layout by resource name through ForumUtils and binds the views.
 * initWebView then enables JavaScript, loads the URL, keeps navigation inside the view and copies
 * page titles into the title text. The menu button builds a two-item popup, copy link and refresh,
 * on first use, with labels chosen from the locale passed to the constructor. When the dialog
 * leaves its window the web view is destroyed and webView is null from then on.
 */
package com.taptap.forum.forum;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taptap.forum.ForumUtils;

import java.util.Locale;

public class InternalWebDialog extends Dialog {

    private ImageButton close;
    private JavaScriptBridgeWebView webView;
    private TextView tv_title;
    private ImageButton more;
    //本地化
    private Locale locale = Locale.CHINA;
    private PopupWindow menuList;


    /**
     * Also the text the copy item puts on the clipboard; it is never updated, so the copy gives
     * this starting URL, not the page the user has navigated to.
     */
    private String url;

    public InternalWebDialog(@NonNull Context context, String url, Locale locale) {
        super(context);
        this.url = url;
        this.locale = locale;
    }

    private int dpToPx(int dp) {
        // Converts dp using the current display metrics; at density 2.0, 40dp gives 80 px, and the
        // int cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        // A null or empty URL returns before the clients are attached, leaving a blank view whose
        // title is never updated.
        if (url == null || url.length() <= 0) {
            return;
        }
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps every clicked link
                // inside the dialog instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each title the page reports replaces the text in the title bar.
                tv_title.setText(title);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ForumUtils.getLayoutId(getContext(), "tap_forum_dialog_internal_web"));
        setCanceledOnTouchOutside(false);
        // A transparent background and a MATCH_PARENT layout let the dialog fill the screen
        // without the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Views are looked up by name through ForumUtils, so these names must exist in the layout
        // above; initWebView needs webView and tv_title bound first.
        tv_title = findViewById(ForumUtils.getViewId(getContext(), "tv_internal_dialog_title"));
        close = findViewById(ForumUtils.getViewId(getContext(), "ib_internal_dialog_close"));
        more = findViewById(ForumUtils.getViewId(getContext(), "ib_internal_dialog_more"));
        webView = findViewById(ForumUtils.getViewId(getContext(), "wv_internal_dialog"));
        initWebView();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built once, on the first tap, and reused; its labels are fixed at
                // that moment from the stored locale.
                if (menuList == null) {
                    String copyText = "复制链接";
                    String flushText = "刷新";
                    // Locales are compared by value, so an equal locale built elsewhere picks the
                    // same translation. Any other locale keeps the Chinese text.
                    if (Locale.KOREA.equals(locale)) {
                        copyText = "링크 복사";
                        flushText = "새로고침";
                    } else if (Locale.JAPAN.equals(locale)) {
                        copyText = "リンクをコピー";
                        flushText = "リフレッシュ";
                    } else if (Locale.US.equals(locale)) {
                        copyText = "Copy link";
                        flushText = "Refresh";
                    } else if (Locale.TAIWAN.equals(locale)) {
                        // Taiwan changes only the copy label; the refresh label stays in Chinese.
                        copyText = "複製鏈結";
                    }

                    Paint paint = new Paint();
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                            InternalWebDialog.this.getContext().getResources().getDisplayMetrics()));
                    // Width is the copy label measured at 14sp plus 40dp, with 95dp as the floor;
                    // at density 2.0 a 100 px label gives 180 px, below the 190 px floor, so 190
                    // px is used.
                    int width = (int) paint.measureText(copyText);
                    width += dpToPx(40);
                    if (width <= dpToPx(95)) {
                        width = dpToPx(95);
                    }
                    menuList = new PopupWindow(InternalWebDialog.this.getContext());
                    menuList.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setBackgroundResource(ForumUtils.getDrawable(getContext(), "tap_forum_pop_menu_list"));
                    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    TextView copyView = new TextView(InternalWebDialog.this.getContext());
                    copyView.setGravity(Gravity.LEFT);
                    copyView.setPadding(dpToPx(20), 0, 0, 0);
                    copyView.setText(copyText);
                    copyView.setTextColor(InternalWebDialog.this.getContext().getResources().getColorStateList(ForumUtils.getDrawable(getContext(), "tap_forum_menu_text_color")));
                    copyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                // Copies the dialog's starting URL as plain text labelled "url";
                                // if no clipboard service is returned, nothing happens.
                                cm.setPrimaryClip(ClipData.newPlainText("url", url));
                            }
                        }
                    });
                    LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(width, dpToPx(34));
                    // A 20dp top margin plus two 34dp rows comes to 88dp, inside the 90dp popup
                    // height set below.
                    copyLayout.topMargin = dpToPx(20);

                    linearLayout.addView(copyView, copyLayout
                    );
                    TextView flushView = new TextView(InternalWebDialog.this.getContext());
                    flushView.setText(flushText);
                    flushView.setPadding(dpToPx(20), 0, 0, 0);
                    flushView.setGravity(Gravity.LEFT);
                    flushView.setTextColor(InternalWebDialog.this.getContext().getResources().getColorStateList(ForumUtils.getDrawable(getContext(), "tap_forum_menu_text_color")));
                    flushView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reload refreshes whatever page is showing now, which may differ from
                            // the URL the copy item gives.
                            webView.reload();
                        }
                    });


                    linearLayout.addView(flushView, new LinearLayout.LayoutParams(width, dpToPx(34)));
                    menuList.setContentView(linearLayout);
                    menuList.setWidth(width);
                    menuList.setHeight(dpToPx(90));
                    // Touches outside close the popup; tapping the menu button again toggles it
                    // below.
                    menuList.setOutsideTouchable(true);
                }
                if (menuList.isShowing()) {
                    menuList.dismiss();
                } else {
                    // Shown under the menu button, moved 60dp to the left of the button's left
                    // edge.
                    menuList.showAsDropDown(more, dpToPx(-60), 0);
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The web view is destroyed when the dialog leaves its window; webView stays null from
        // then on.
        webView.destroy();
        webView = null;
    }


}
