/*
 * Shows a dialog explaining why a permission is needed, with buttons to open settings or decline.
 * newInstance puts the four texts in the fragment arguments and stores the callback; onCreate and
 * onCreateView pick the style and layout, onViewCreated fills in the texts and wires up the
 * buttons, and onStart blocks closing by back key or outside touch and hides the navigation bar.
 * Each button reports to the callback and then dismisses the dialog.
 */
package com.tds.common.permission;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tds.common.utils.NavigationBarUtil;
import com.tds.moment.Utils;

public class PermissionReasonDialog extends DialogFragment {

  public static final String TAG = PermissionReasonDialog.class.getSimpleName();

  /**
   * The texts go into the arguments Bundle, which the framework keeps when it re-creates the
   * fragment; the callback is only held in a plain field.
   */
  public static PermissionReasonDialog newInstance(String title, String content, String positive,
      String negative, ForwardSettingCallback callback) {
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("content", content);
    args.putString("confirm", positive);
    args.putString("cancel", negative);

    PermissionReasonDialog fragment = new PermissionReasonDialog();
    fragment.setArguments(args);
    fragment.setForwardSettingCallback(callback);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style, layout and view ids are looked up by name at runtime through Utils.
    setStyle(DialogFragment.STYLE_NORMAL,
        Utils.getStyle(getActivity(), "tds_common_permission_dialog"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(
        Utils.getLayoutId(getActivity(), "tds_common_permission_reason"),
        container, false);
  }

  @Override
  public void onStart() {
    // Together with the key listener below, this means the dialog can be closed only through its
    // own buttons.
    getDialog().setCancelable(false);
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key; every other key is returned false and handled as
        // usual.
        return keyCode == KeyEvent.KEYCODE_BACK;
      }
    });
    // focusNotAle is applied before super.onStart shows the dialog; the navigation bar is hidden
    // and clearFocusNotAle is called only after it.
    NavigationBarUtil.focusNotAle(getDialog().getWindow());
    super.onStart();
    NavigationBarUtil.hideNavigationBar(getDialog().getWindow());
    NavigationBarUtil.clearFocusNotAle(getDialog().getWindow());
  }

  /**
   * Receives the button results; it must be set through newInstance or setForwardSettingCallback
   * before a button is clicked.
   */
  private ForwardSettingCallback mCallback;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // 判空
    Bundle args = getArguments();
    // Without arguments there are no texts, and without an activity the ids cannot be resolved, so
    // the dialog closes instead of showing.
    if (args == null || getActivity() == null) {
      dismiss();
      return;
    }
    TextView tvTitle = view.findViewById(
        Utils.getViewId(getActivity(), "tv_permission_title"));
    TextView tvTips = view.findViewById(
        Utils.getViewId(getActivity(), "tv_permission_content"));
    TextView tvPositive = view.findViewById(
        Utils.getViewId(getActivity(), "tv_permission_ok"));
    TextView tvNegative = view.findViewById(
        Utils.getViewId(getActivity(), "tv_permission_deny"));

    tvTitle.setText(args.getString("title"));
    tvTips.setText(args.getString("content"));
    tvPositive.setText(args.getString("confirm"));
    tvNegative.setText(args.getString("cancel"));

    // The positive button asks the callback to open settings; the deny button and the close icon
    // both call close, so the callback cannot tell those two apart.
    tvPositive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The callback runs before dismiss, while the dialog is still showing.
        mCallback.forwardSetting();
        dismiss();
      }
    });
    tvNegative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.close();
        dismiss();
      }
    });

    View ivClose = view.findViewById(
        Utils.getViewId(getActivity(), "iv_permission_close"));

    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.close();
        dismiss();
      }
    });
  }

  public void setForwardSettingCallback(ForwardSettingCallback callback) {
    this.mCallback = callback;
  }
}
