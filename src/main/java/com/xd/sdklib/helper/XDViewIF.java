/*
 * Each page has a method here; showBind, showLogin and showUserCenter also come with an overload
 * that takes an AnimationEnum.
 */
package com.xd.sdklib.helper;

/**
 * The pages an XD view shows.
 */
public interface XDViewIF {
    void showBind(AnimationEnum anim, boolean backShowUser);

    void showBind(boolean backShowUser);

    void showLogin();

    void showLogin(AnimationEnum anim);

    void showQQLogin(Boolean isFirstSDK);

    void showRegister(Boolean isFromBindView);

    void showUserCenter();

    void showUserCenter(AnimationEnum anim);

    void showVCLogin(Boolean isFirstSDK);
}
