/*
 * Puts a window into full-screen immersive mode on KitKat and later by setting FLAG_FULLSCREEN and
 * hiding the status and navigation bars through system UI flags. Older versions are left
 * unchanged.
 */
package com.tds.moment;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenHelper {

    public static void fullScreenImmersive(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Non-sticky immersive mode: after the user swipes the bars in, they stay visible
            // until these flags are applied again.
            int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE;
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

}
