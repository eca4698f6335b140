/*
 * Builds a modal captcha prompt from an inflated layout holding a tappable image and a text field,
 * wrapped in an AlertDialog. When the dialog appears it fetches a fresh captcha image, takes over
 * the positive button and opens the soft keyboard. Submitting, either through the button or an
 * editor action in the field, passes the typed text to the captcha login call, dismisses the
 * dialog and clears the field. Tapping the image fetches a new captcha.
 */
package com.xd.sdk.capcha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.widgets.image.ImageTarget;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.xdsdk.XDPlatform;

public class CaptchaDialog {

    private AlertDialog dialog;

    public CaptchaDialog(Context context){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(Res.layout(XDPlatform._context, "captcha"), null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final ImageButton button = (ImageButton) layout.findViewById(Res.id(XDPlatform._context, "captcha_image"));
        final EditText text = (EditText) layout.findViewById(Res.id(XDPlatform._context, "captcha"));
        text.setText(null);

        // The positive button gets a null listener here because getButton only returns it once the
        // dialog is shown, so the real handler is attached in onShow; replacing it there also
        // stops AlertDialog's automatic dismiss, leaving submit to dismiss.
        builder.setView(layout)   // 将自定义的布局文件设置给dialog
                .setTitle("请输入验证码")
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload_captcha((ImageButton) v);
            }
        });

        // Any editor action, whatever its actionId, submits the current text; returning false
        // leaves the event to the default handling.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CaptchaDialog.this.submit(text);
                text.setText(null);
                return false;
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show fetches a new image, so a reopened dialog never keeps an old captcha.
                CaptchaDialog.this.reload_captcha(button);
                CaptchaDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CaptchaDialog.this.submit(text);
                        text.setText(null);
                    }
                });

                // Show soft keyboard
                InputMethodManager imm = (InputMethodManager) text.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard request is made here rather than in the constructor because the
                // field must be on screen for showSoftInput to take effect.
                imm.showSoftInput(text, 0);
            }
        });
    }

    /**
     * Each call builds a new dialog; instances are not reused.
     */
    public static CaptchaDialog getInstance(Context context){
        return new CaptchaDialog(context);
    }

    private void reload_captcha(final ImageButton button){
        // A failed fetch is ignored, so the button keeps whatever image it had before.
        XDHTTPService.getImage("/security/captcha/refresh/", new ImageTarget() {
            @Override
            public void onFailure(Throwable e) {
            }

            @Override
            public void onSuccess(Bitmap result) {
                button.setImageBitmap(result);
            }
        });
    }

    private void submit(EditText text){
        // The text is read before the callers clear the field, so clearing afterwards does not
        // affect what is sent.
        XDLoginService.loginWithCaptcha(text.getText().toString());
        dialog.dismiss();
    }

    public void show(){
        this.dialog.show();
    }
}
