package com.tds.common.permission;

/**
 * Texts of the dialog shown when a permission is denied: content says why it is needed,
 * settingReason why to turn it on in the settings; positive opens them, negative gives up.
 */
public class PermissionConfig {

  public final String title;
  public final String content;
  public final String settingReason;
  public final String positive;
  public final String negative;

  public PermissionConfig(String title, String content, String settingReason, String positive,
      String negative) {
    this.title = title;
    this.content = content;
    this.settingReason = settingReason;
    this.positive = positive;
    this.negative = negative;
  }
}
