package com.taptap.forum;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells whether the soft keyboard is shown, from the fragment view's layouts: the keyboard is
 * taken as shown while the visible part of the window is shorter than the view's root by more
 * than a quarter of the root's height. The listener hears each change once.
 */
public class KeyboardStatusDetector {

    private KeyboardVisibilityListener mVisibilityListener;
    private boolean keyboardVisible = false;

    public KeyboardStatusDetector registerFragment(Fragment fragment) {
        final View view = fragment.getView();
        if (view == null) {
            return this;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                view.getWindowVisibleDisplayFrame(visible);
                int height = view.getRootView().getHeight();
                boolean shown = height - visible.height() > height / 4;
                if (shown != keyboardVisible) {
                    keyboardVisible = shown;
                    if (mVisibilityListener != null) {
                        mVisibilityListener.onVisibilityChanged(shown);
                    }
                }
            }
        });
        return this;
    }

    public void setVisibilityListener(KeyboardVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean keyboardVisible);
    }
}
