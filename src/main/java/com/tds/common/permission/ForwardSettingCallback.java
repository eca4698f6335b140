package com.tds.common.permission;

/**
 * The two answers of PermissionReasonDialog: go to the app's settings, or give up.
 */
public interface ForwardSettingCallback {

  void forwardSetting();

  void close();
}
