package com.tds.common.permission;

import java.util.List;

public interface RequestPermissionCallback {

  /**
   * allGranted is true only when deniedList is empty.
   */
  void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
