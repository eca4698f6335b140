package com.xd.sdk.ui;

import android.app.Activity;

/**
 * The SDK's activities. The manifest gives each a translucent theme with no title, so a screen
 * that only hosts a dialog (XDViewActivity) shows the game behind it.
 */
public class BaseActivity extends Activity {
}
