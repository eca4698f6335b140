package com.taptap.antiaddiction.uiinterface;

/**
 * 防沉迷提示的场景
 */
public enum AccountLimitTipEnum {
    STATE_CHILD_ENTER_STRICT,//未成年人进入游戏, 已受限
    STATE_CHILD_ENTER_NO_LIMIT,//未成年人进入游戏, 未受限
    STATE_CHILD_QUIT_TIP,//未成年人游戏时间用完
    STATE_ENTER_LIMIT,//未实名用户进入游戏, 已受限
    STATE_ENTER_NO_LIMIT,//未实名用户进入游戏, 未受限
    STATE_QUIT_TIP,//未实名用户体验时间用完
    STATE_PAY_LIMIT,//充值受限
    SHOW_STATE_ANTI//强制退出
}
