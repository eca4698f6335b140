/*
 * Resizes a content view so the soft keyboard shrinks it instead of covering it. A static entry
 * point builds an instance that registers a global-layout listener on the first child of the given
 * FrameLayout, or of the activity's content frame. That listener keeps the instance reachable. On
 * each layout pass the instance compares the visible window height with the last value it
 * recorded. When the height has changed, it rewrites the child's layout height and requests a new
 * layout. The child must already exist and must carry FrameLayout.LayoutParams.
 */
package com.tds.moment;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private int usableHeightPrevious;

    /**
     * The instance isn't returned or stored here; only the registered listener holds it.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    public static void assistActivity(FrameLayout frameLayout){
        new AndroidBug5497Workaround(frameLayout);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private AndroidBug5497Workaround(FrameLayout frameLayout) {
        mChildOfContent = frameLayout.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        // The root view's height is taken as the full height available when no keyboard is shown.
        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        // A drop of more than a quarter of the root height is treated as the keyboard. For
        // example, with a root of 2000 px and a visible height of 1200 px, the difference of 800
        // exceeds 500, so the height becomes 1200. With a visible height of 1900 px, the
        // difference of 100 does not, so the height is reset to 2000 and a small inset such as a
        // status bar is ignored.
        if(heightDifference > (usableHeightSansKeyboard / 4)){
            // keyboard probably just became visible
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
        }else{
            // keyboard probably just became hidden
            frameLayoutParams.height = usableHeightSansKeyboard;
        }
        mChildOfContent.requestLayout();
        // The height is recorded only after a change, so later passes with the same height return
        // early and don't request another layout.
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        // The visible display frame excludes the parts of the window covered by the keyboard and
        // system bars.
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

}
