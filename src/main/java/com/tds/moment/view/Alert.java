/*
 * Builds a two-button dialog fragment whose title, content and button labels travel in the
 * argument bundle, while a ClickStub supplies the actions. newInstance packs the strings under
 * fixed keys and stores the stub in a field. onCreate applies a no-title style looked up by name.
 * onCreateView inflates the layout, fills it from the arguments and wires each button to close the
 * alert and then call its stub method.
 */
package com.tds.moment.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tds.moment.Utils;

/**
 * A two-button alert: the chosen button's ClickStub method runs, then the alert closes.
 */
public class Alert extends DialogFragment {

    public static final String TAG = "TapMomentAlert";

    /**
     * Set only by newInstance, which puts a do-nothing ClickStub in place of null, so the click
     * handlers call it without a null check.
     */
    private ClickStub clickStub;

    /**
     * Overridden by the caller; the stubs themselves do nothing.
     */
    public static class ClickStub {
        public void onPositive() {
        }

        public void onNegative() {
        }
    }

    /**
     * cancelable: whether back or a touch outside may dismiss the alert without an answer.
     */
    public static Alert newInstance(String title, String content, String positive, String negative,
                                    boolean cancelable, ClickStub clickStub) {
        // These keys must match the ones read back in onCreateView; a mismatch leaves that text
        // empty.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("positive", positive);
        args.putString("negative", negative);
        Alert alert = new Alert();
        alert.setArguments(args);
        alert.setCancelable(cancelable);
        alert.clickStub = clickStub == null ? new ClickStub() : clickStub;
        return alert;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is resolved by name against the activity, and it has to be set here, before
        // the fragment builds its dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, Utils.getStyle(getActivity(), "AlertDialogStyle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(Utils.getLayoutId(getActivity(), "ttos_moment_dialog_alert"), container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(Utils.getViewId(getActivity(), "tv_alert_title"))).setText(args.getString("title"));
        ((TextView) view.findViewById(Utils.getViewId(getActivity(), "tv_alert_content"))).setText(args.getString("content"));
        TextView positive = view.findViewById(Utils.getViewId(getActivity(), "tv_positive"));
        TextView negative = view.findViewById(Utils.getViewId(getActivity(), "tv_negative"));
        positive.setText(args.getString("positive"));
        negative.setText(args.getString("negative"));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing comes first, so the stub runs with the alert already going away; the
                // state-loss variant lets the dismiss go through even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
                clickStub.onPositive();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                clickStub.onNegative();
            }
        });
        return view;
    }
}
