package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The SDK's dialog: onCreate installs a frame (logo, a header with back and close, and the
 * container); setContentView(int) then fills the container, so the frame stays. Close
 * dismisses unless a subclass sets its own listener.
 */
public class XDDialog extends Dialog {

    public XDDialog(Context context) {
        super(context, Res.style(context, "dialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(Res.layout(getContext(), "xdsdk_dialog_frame"));
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup container = (ViewGroup) findViewById("container");
        container.removeAllViews();
        getLayoutInflater().inflate(layoutResID, container, true);
    }

    public View findViewById(String idName) {
        return findViewById(Res.id(getContext(), idName));
    }
}
