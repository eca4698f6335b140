/*
 * A headless fragment is added to the activity to carry the permissions, config and callback
 * through the system dialog and the settings page. The same request code serves both round trips.
 * Results are always worked out again from the current grant state rather than from the system's
 * answer arrays.
 */
package com.tds.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: TdsPermission.with(activity).permission(..).forwardSetting(..)
 * .request(callback). When some stay denied and a PermissionConfig was given, PermissionReasonDialog
 * offers the app's settings page; the callback hears the state found on return, or the denial on
 * close.
 */
public class TdsPermission {

  private final Activity activity;
  /**
   * Empty by default, so a request made without permission() reports allGranted with two empty
   * lists at once.
   */
  private String[] permissions = new String[0];
  private PermissionConfig config;

  private TdsPermission(Activity activity) {
    this.activity = activity;
  }

  public static TdsPermission with(Activity activity) {
    return new TdsPermission(activity);
  }

  public TdsPermission permission(String... permissions) {
    this.permissions = permissions;
    return this;
  }

  public TdsPermission forwardSetting(PermissionConfig config) {
    this.config = config;
    return this;
  }

  public void request(RequestPermissionCallback callback) {
    // When nothing is denied, which is always the case below API 23, the callback runs
    // synchronously on the caller's thread and no fragment is added.
    if (denied(activity, permissions).isEmpty()) {
      report(activity, permissions, callback);
      return;
    }
    RequestFragment fragment = new RequestFragment();
    fragment.permissions = permissions;
    fragment.config = config;
    fragment.callback = callback;
    // commitAllowingStateLoss lets the fragment be added even after the activity saved its state;
    // the fragment's onCreate then makes the system request.
    activity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.TAG)
        .commitAllowingStateLoss();
  }

  private static List<String> denied(Context context, String[] permissions) {
    List<String> deniedList = new ArrayList<>();
    for (String permission : permissions) {
      // Below API 23 permissions are granted at install time, so none of them count as denied.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        deniedList.add(permission);
      }
    }
    return deniedList;
  }

  private static void report(Context context, String[] permissions,
      RequestPermissionCallback callback) {
    // Read from the live grant state, so a permission turned on in settings counts as granted;
    // e.g. asking for A and B with only A granted gives allGranted false, granted [A], denied [B].
    List<String> deniedList = denied(context, permissions);
    List<String> grantedList = new ArrayList<>();
    for (String permission : permissions) {
      if (!deniedList.contains(permission)) {
        grantedList.add(permission);
      }
    }
    callback.onResult(deniedList.isEmpty(), grantedList, deniedList);
  }

  /**
   * Invisible fragment that receives the permission and settings results for the request.
   */
  public static class RequestFragment extends Fragment {

    public static final String TAG = "TdsPermissionRequest";
    /**
     * Shared by the permission request and the settings activity; neither result handler checks
     * it.
     */
    private static final int REQUEST_CODE = 0x7d5;

    /**
     * Set by request() before the fragment is added, not passed as arguments; the retained
     * instance keeps them across configuration changes.
     */
    String[] permissions;
    PermissionConfig config;
    RequestPermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained fragment does not get onCreate again after a rotation, so the system request is
      // made only once.
      setRetainInstance(true);
      requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
      // grantResults are ignored; with no config, or once everything is granted, the result is
      // reported straight away.
      if (config == null || denied(getActivity(), this.permissions).isEmpty()) {
        finish();
        return;
      }
      // The dialog text puts content and settingReason on separate lines.
      PermissionReasonDialog.newInstance(config.title, config.content + "\n" + config.settingReason,
          config.positive, config.negative, new ForwardSettingCallback() {
            @Override
            public void forwardSetting() {
              // Opens this app's details page in the system settings; coming back lands in
              // onActivityResult, which reports whatever state is found then.
              startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.fromParts("package", getActivity().getPackageName(), null)), REQUEST_CODE);
            }

            @Override
            public void close() {
              finish();
            }
          }).show(getFragmentManager(), PermissionReasonDialog.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      finish();
    }

    private void finish() {
      Activity activity = getActivity();
      // The activity is captured before the removal is committed, so report still has a Context to
      // check permissions against.
      getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
      report(activity, permissions, callback);
    }
  }
}
